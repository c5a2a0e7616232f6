/*
 * Response with a code, a status flag and a reassignable UserComments message.
 */
package com.torbefen.questionanswer

data class UpdateCommentModel(val code: Int, var message: UserComments, val status: Boolean)
