/*
 * Holds a coins response: code, status flag and nested data with the user's coin count and follow
 * flags.
 */
package com.torbefen.purchase

data class UserCoinsModel(
    val message: CoinsData,
    val code: Int,
    val status: Boolean
) {
    data class CoinsData(
        val user_id: String,
        val coins: Int,
        val fb_follow: Boolean,
        val insta_follow: Boolean,
        val linkedin_follow: Boolean,
        val youtube_follow: Boolean
    )
}
