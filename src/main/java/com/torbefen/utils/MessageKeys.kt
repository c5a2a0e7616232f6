/*
 * Holds one key_name and key_value string pair.
 */
package com.torbefen.utils

data class MessageKeys(
    val key_name: String,
    val key_value: String
)
