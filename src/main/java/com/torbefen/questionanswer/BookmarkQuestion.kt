/*
 * Sends a bookmark or unbookmark request for one question with the stored token and waits for the
 * reply. Only on a 200 code with a true status flag does it set that question's isBookmarked flag
 * in the adapter's list and redraw the list. Any exception is caught and printed, so the list
 * stays as it was.
 */
package com.torbefen.questionanswer

import android.annotation.SuppressLint
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

@SuppressLint("NotifyDataSetChanged")
suspend fun bookmarkQuestion(
    questionId: String?,
    needToBookmark: Boolean,
    service: ApiService,
    adapter: QuestionFragment.ExpandableFaqsListAdapter,
    groupPosition: Int?
) {
    try {
        // A null id is sent as an empty string rather than skipping the call.
        val deleteReportLike = DeleteReportLikeQuestion(questionId ?: "")
        val deferred = if (needToBookmark) {
            //bookmark the question
            service.bookmarkQuestion(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                ), deleteReportLike
            )
        } else {
            //unbookmark the question
            service.unbookmarkQuestion(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                ), deleteReportLike
            )
        }
        // await suspends until the call finishes, and a network or HTTP error thrown here goes to
        // the catch.
        val response = deferred.await()
        if (response.code == 200 && response.status) {
            // A null groupPosition falls back to index 0, so the first question is updated, and an
            // index past the end throws into the catch.
            val question = adapter.listQuest?.get(groupPosition ?: 0)
            question?.isBookmarked = needToBookmark
            adapter.notifyDataSetChanged()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
