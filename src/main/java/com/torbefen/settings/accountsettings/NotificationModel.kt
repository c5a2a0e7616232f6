/*
 * Request or response body carrying a single notification on/off flag.
 */
package com.torbefen.settings.accountsettings

data class NotificationModel(
    val notification: Boolean
)
