/*
 * Pairs a status flag and code with a non-null list of MessageKeys entries.
 */
package com.torbefen.utils

import java.util.ArrayList

data class BasicKeysModel(
    val status: Boolean,
    val code: Int,
    val message: ArrayList<MessageKeys>
)
