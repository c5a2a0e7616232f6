/*
 * Holds the id, email and role_type sent back by a successful user-exists check.
 */
package com.torbefen.loginsignup.login

data class ExistingUserData(
        val id: String,
        val email: String,
        val role_type: String
)
