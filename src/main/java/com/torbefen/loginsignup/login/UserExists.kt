/*
 * Holds the status, code, message and existing-user data from a user-existence check.
 */
package com.torbefen.loginsignup.login

data class UserExists(val status: Boolean, val code: Int, val message: String, val data: ExistingUserData)
