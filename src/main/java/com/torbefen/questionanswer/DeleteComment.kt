/*
 * Asks the server to delete one comment with the stored token, then removes it from its question
 * in the adapter's list and redraws. The local removal needs a 200 code, a true status and both
 * positions non-null, and errors are only printed.
 */
package com.torbefen.questionanswer

import android.annotation.SuppressLint
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

@SuppressLint("NotifyDataSetChanged")
suspend fun deleteComment(
    commentId: String?,
    service: ApiService,
    groupPosition: Int?,
    commentPosition: Int?, adapter: QuestionFragment.ExpandableFaqsListAdapter
) {
    try {
        val deleteReportLike =
            DeleteReportLikeComment(commentId ?: "")
        val deferred = service.deleteComment(
            SharedPrefsUtils.getStringPreference(
                AppConstants.TOKEN
            ), deleteReportLike
        )
        val response = deferred.await()
        // When either position is null, the server delete has still run but the local list is left
        // unchanged.
        if (response.code == 200 && response.status && groupPosition != null && commentPosition != null) {
            // An index past the end throws here after the server delete has already succeeded, and
            // the catch swallows it.
            adapter.listQuest?.get(
                groupPosition
            )?.comments?.removeAt(commentPosition)
            adapter.notifyDataSetChanged()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
