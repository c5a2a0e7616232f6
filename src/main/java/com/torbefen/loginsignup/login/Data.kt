/*
 * Pairs the access token with its User, returned by register calls.
 */
package com.torbefen.loginsignup.login

data class Data(
        val access_token: String,
        val user: User
)
