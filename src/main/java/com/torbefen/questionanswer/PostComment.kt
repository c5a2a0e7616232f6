package com.torbefen.questionanswer

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun postComment(commentTxt : String?, service : ApiService, adapter : QuestionFragment.ExpandableFaqsListAdapter, groupPosition: Int?, questionId: String?) {
    // A null text or question id still sends the request, with an empty string in its place.
    val commentRequestModel = AddCommentRequestModel(commentTxt ?: "", questionId ?: "")
    val request = service.addComment(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), commentRequestModel)

    try {
        val response = request.await()

        if (response.code == 200 && response.status == true) {
            // Add to list and notify
            adapter.listQuest?.get(groupPosition ?: 0)?.comments?.add(response.message)
            adapter.notifyDataSetChanged()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
