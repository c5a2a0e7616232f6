package com.torbefen.purchase

/**
 * Both fields start null; the caller sets the rated user and the rating.
 */
class UserRatingRequest {
    var user_id: String? = null
    var rating: Float? = null
}
