package com.torbefen.home.student

/**
 * Sample users shown on the home screen before real lists load.
 */
data class SampleUsersModel(
    val code: Int,
    val status: Boolean,
    val data: Data
)
