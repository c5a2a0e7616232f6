package com.torbefen.accommodation

/**
 * Request body naming a listing by acco_id, for bookmarking or deleting it.
 */
data class BookmarkAccommodation(val acco_id: String)
