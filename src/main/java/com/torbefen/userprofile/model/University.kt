/*
 * Carries name, location and link strings plus a mutable checkStatus flag that starts false.
 */
package com.torbefen.userprofile.model

data class University(val name: String, val location: String, val link: String, var checkStatus: Boolean = false)
