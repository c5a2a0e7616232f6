/*
 * Bookmark response body: a success flag, a message and a status code.
 */
package com.torbefen.home

data class BookMarkUserResponse(
    val status: Boolean,
    val message: String,
    val code: Int
)
