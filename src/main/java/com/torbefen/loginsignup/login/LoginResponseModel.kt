package com.torbefen.loginsignup.login

/**
 * A class for holding the parsed response from the login api.
 */
data class LoginResponseModel(val code: Int, val data: Data, val status: Boolean, val message: String)
