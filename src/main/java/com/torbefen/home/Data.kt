/*
 * Holds a username and name; ReportUserResponseModel carries one as data.
 */
package com.torbefen.home

data class Data(
    val username: String,
    val name: String
)
