/*
 * Gives the optional ids on a notification; the adapter routes taps by post_id and liked_by.
 */
package com.torbefen.notifications

class MessageInfo (
    val post_id: String?,
    val liked_by: String?,
    val commented_by: String?
)
