/*
 * Pairs the old and new password for a password change.
 */
package com.torbefen.settings.about

data class ChangePassModel(
    val old_password: String,
    val new_password: String
)
