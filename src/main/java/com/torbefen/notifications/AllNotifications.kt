/*
 * Holds a notifications response: a status flag, a code and the notification records.
 */
package com.torbefen.notifications

import java.util.ArrayList

data class AllNotifications(
    val status: Boolean,
    val code: Int,
    val message: ArrayList<SingleNotification>
)
