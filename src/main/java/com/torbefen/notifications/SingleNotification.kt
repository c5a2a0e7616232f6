/*
 * One notification record; created is the timestamp shown formatted on each row.
 */
package com.torbefen.notifications

class SingleNotification (
 val _id: String,
 val user_id: String,
 val created: Long,
 val read: Boolean,
 val message_title: String,
 val message_body: String,
 val message_info: MessageInfo?
)
