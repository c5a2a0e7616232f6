/*
 * Holds a message, an integer code and a boolean status, kept from shrinking.
 */
package com.torbefen.settings.accountsettings

import androidx.annotation.Keep

@Keep
data class NotificationRespModel(
    val message: String,
    val code: Int,
    val status: Boolean

)
