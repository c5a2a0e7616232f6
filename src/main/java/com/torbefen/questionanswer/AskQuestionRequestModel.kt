/*
 * Mutable holder whose fields all start as null, so a caller sets only the values it has; the
 * country list stays null unless one is assigned.
 */
package com.torbefen.questionanswer

import java.util.ArrayList

class AskQuestionRequestModel {
    var question: String? = null
    var topic: String? = null
    var event_start_time: String? = null
    var event_end_time: String? = null
    var event_image: String? = null
    var event_countries: ArrayList<String>? = null
    var blog_url: String? = null
    var paid_event: Boolean? = null
}
