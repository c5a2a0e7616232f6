package com.torbefen.accommodation

/**
 * Response wrapper whose message holds one page of listings.
 */
data class AccommodationListing(
    val status: Boolean,
    val code: Int,
    val message: ArrayList<Message>
)
