package com.torbefen.loginsignup.fp

/**
 * Request body carrying the e-mail that the password reset is sent to.
 */
data class FPRequestModel(val email: String)
