/*
 * Holds a sign-up reply: a numeric code, a message, a status flag and a Data payload from the
 * login package.
 */
package com.torbefen.loginsignup.signup

import com.torbefen.loginsignup.login.Data

data class SignUpResponseModel(
    val code: Int,
    val message: String,
    val status: Boolean,
    val data: Data
)
