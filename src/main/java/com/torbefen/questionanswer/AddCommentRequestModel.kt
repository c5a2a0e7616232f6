/*
 * Immutable data class pairing a comment string with a question id.
 */
package com.torbefen.questionanswer

data class AddCommentRequestModel(
        val comment: String,
        val question_id: String
)
