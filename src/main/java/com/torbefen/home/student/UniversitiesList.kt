package com.torbefen.home.student

/**
 * Response wrapper whose message holds the universities matching a filter.
 */
data class UniversitiesList(
    val code: Int,
    val status: Boolean,
    val message: ArrayList<Universities>?
)
