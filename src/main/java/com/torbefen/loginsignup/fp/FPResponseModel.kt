/*
 * Holds a response's numeric code, message text and boolean status.
 */
package com.torbefen.loginsignup.fp

data class FPResponseModel(
    val code: Int,
    val message: String,
    val status: Boolean
)
