/*
 * Immutable record of one user's account: six required strings and five nullable ones, with no
 * logic.
 */
package com.torbefen.card

/**
 * Data class equality compares all eleven fields, nulls included.
 */
data class CardResponseModel(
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
    val token: String?)
