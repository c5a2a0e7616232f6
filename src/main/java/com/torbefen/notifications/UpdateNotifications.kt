/*
 * Request body listing the notification ids sent to the update endpoint.
 */
package com.torbefen.notifications

import java.util.ArrayList

class UpdateNotifications(
    val notification_ids: ArrayList<String>
)
