/*
 * Feedback response: status code, success flag and a FeedbackReqModel, kept from shrinking.
 */
package com.torbefen.settings.feedback

import androidx.annotation.Keep

@Keep
data class FeedbackRespModel(
    val code: Int,
    val data: FeedbackReqModel,
    val status: Boolean

)
