package com.torbefen.home

/**
 * Report request body: a username and name plus a reason.
 */
data class ReportUserRequestModel(
    val username: String,
    val name: String,
    val reason: String
)
