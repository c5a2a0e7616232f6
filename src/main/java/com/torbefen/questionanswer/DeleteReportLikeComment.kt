/*
 * Immutable data class carrying a single comment id string.
 */
package com.torbefen.questionanswer

data class DeleteReportLikeComment(
        val comment_id: String
)
