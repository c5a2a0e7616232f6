/*
 * Response carrying a code, a status flag and a list of topics.
 */
package com.torbefen.questionanswer

data class TopicsModel(val code: Int, val message: ArrayList<TopicsDetails>, val status: Boolean)
