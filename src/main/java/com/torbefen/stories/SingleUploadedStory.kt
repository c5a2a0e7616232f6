/*
 * Response shape: a code, a status flag and a list of story groups.
 */
package com.torbefen.stories

data class SingleUploadedStory(
    val code: Int,
    val status: Boolean,
    val data: ArrayList<SingleUserStories>
)
