/*
 * Bookmark request body carrying the target user's id and role.
 */
package com.torbefen.home

data class BookmarkUserRequest(
    val user_id: String,
    val role: String
)
