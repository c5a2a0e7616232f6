/*
 * Reports a comment by id with the stored token. A true status makes the adapter show its
 * report-submitted alert, and a thrown error is printed and shows a request-failed toast when the
 * adapter has a context.
 */
package com.torbefen.questionanswer

import android.widget.Toast
import com.torbefen.R
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun reportComment(commentId : String?, service : ApiService, adapter : QuestionFragment.ExpandableFaqsListAdapter) {
    // A null id is sent as an empty string.
    val commentRequestModel = DeleteReportLikeComment(commentId ?: "")
    val request = service.reportComment(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), commentRequestModel)

    try {
        val response = request.await()

        // Only status is checked, not code. A thrown error shows that the request failed.
        if (response.status == true) {
            adapter.showAlertReportSubmitted()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        adapter._context?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_LONG).show() }
    }
}
