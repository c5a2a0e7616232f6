package com.torbefen.questionanswer

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun reportComment(commentId : String?, service : ApiService, adapter : QuestionFragment.ExpandableFaqsListAdapter) {
    val commentRequestModel = DeleteReportLikeComment(commentId ?: "")
    val request = service.reportComment(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), commentRequestModel)

    try {
        val response = request.await()

        // Only status is checked, not code; failures and thrown errors show no alert.
        if (response.status == true) {
            adapter.showAlertReportSubmitted()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
