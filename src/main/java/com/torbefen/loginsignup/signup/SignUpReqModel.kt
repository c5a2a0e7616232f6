/*
 * Carries a sign-up request: the six non-null fields are always required, while contact, country
 * code, role, sex, token, access key and group code may be null.
 */
package com.torbefen.loginsignup.signup

data class SignUpReqModel(
    val first_name: String,
    val last_name: String,
    val email: String,
    val username: String,
    val password: String,
    val login_type: String,
    val contact: String?,
    val country_code: String?,
    val role_type: String?,
    val sex: String?,
    val token: String?,
    val access_key: String?,
    val group_code: String?
)
