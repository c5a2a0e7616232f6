/*
 * Server reply holding a message, a numeric code and a status flag.
 */
package com.torbefen.settings.accountsettings

data class HideProfileRespModel(
    val message: String,
    val code: Int,
    val status: Boolean
)
