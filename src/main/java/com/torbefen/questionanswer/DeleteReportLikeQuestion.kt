/*
 * Immutable data class carrying a single question id string.
 */
package com.torbefen.questionanswer

data class DeleteReportLikeQuestion(
        val question_id: String
)
