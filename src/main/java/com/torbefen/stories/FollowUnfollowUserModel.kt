/*
 * Mutable holder for one nullable user id, null until a caller sets it.
 */
package com.torbefen.stories

class FollowUnfollowUserModel {
    var user_id: String? = null
}
