/*
 * Holds a token together with a password for a change request.
 */
package com.torbefen.loginsignup.fp

data class FPChangeRequestModel(
    val token: String,
    val password: String
)
