/*
 * Holds the code, message and success flag returned after a token update.
 */
package com.torbefen.loginsignup.login

data class UpdateTokenResponse(val code: Int, val message: String, val status: Boolean)
