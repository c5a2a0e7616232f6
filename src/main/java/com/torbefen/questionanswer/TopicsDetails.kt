/*
 * Pairs a topic value with its topic_name string, both non-null.
 */
package com.torbefen.questionanswer

data class TopicsDetails(val topic: String, val topic_name: String)
