/*
 * Deletes one question on the server with the stored token and, on a 200 code with a true status,
 * removes it from the adapter's list and redraws. A null id is sent as an empty string, and
 * exceptions are only printed.
 */
package com.torbefen.questionanswer

import android.annotation.SuppressLint
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

@SuppressLint("NotifyDataSetChanged")
suspend fun deleteQuestion(
    questionId: String?,
    service: ApiService,
    groupPosition: Int?, adapter: QuestionFragment.ExpandableFaqsListAdapter
) {
    try {
        val deleteReportLike =
            DeleteReportLikeQuestion(questionId ?: "")
        val deferred = service.deleteQuestion(
            SharedPrefsUtils.getStringPreference(
                AppConstants.TOKEN
            ), deleteReportLike
        )
        val response = deferred.await()
        if (response.code == 200 && response.status) {
            // With a null groupPosition nothing is removed, yet the list is still redrawn, and
            // removeAt shifts every later question down one index.
            groupPosition?.let { adapter.listQuest?.removeAt(it) }
            adapter.notifyDataSetChanged()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
