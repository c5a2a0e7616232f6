/*
 * Feedback request body: contact details, message, app version and OS, kept from shrinking.
 */
package com.torbefen.settings.feedback

import androidx.annotation.Keep

@Keep
data class FeedbackReqModel(
    val email: String,
    val msg: String,
    val name: String,
    val version: String,
    val os: String

)
