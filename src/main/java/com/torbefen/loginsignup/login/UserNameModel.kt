package com.torbefen.loginsignup.login

/**
 * Request body asking whether an account with this username exists.
 */
data class UserNameModel(val username: String)
