/*
 * Report response: a status code, a success flag and a Data record.
 */
package com.torbefen.home

data class ReportUserResponseModel(
    val code: Int,
    val data: Data,
    val status: Boolean
)
