/*
 * The password comes first, so a positional call must pass the password before the username.
 */
package com.torbefen.loginsignup.login

data class LoginRequestModel(
    val password: String,
    val username: String
)
