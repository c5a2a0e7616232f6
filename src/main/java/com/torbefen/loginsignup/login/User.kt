/*
 * Holds a user's profile: identity, email, verification flag, login type, roles, package ids, and
 * service location with service months and years.
 */
package com.torbefen.loginsignup.login

data class User(
    val email: String,
    val first_name: String,
    val is_verified: Boolean,
    val last_name: String,
    val login_as: String,
    val package_id: List<Any>,
    val role: List<String>,
    val service_at_city: String,
    val service_at_country: String,
    val service_at_province: String,
    val service_month: List<String>,
    val service_year: List<String>,
    val user_id: String,
    val username: String
)
