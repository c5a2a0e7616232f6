/*
 * Sends a like or unlike for one question. On success it updates that question's liked_by list in
 * the adapter with the current user's id and redraws it, while failures are only printed.
 */
package com.torbefen.questionanswer

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService

suspend fun likeUnlikeQuestion(questionId : String?,
                               needToLike : Boolean,
                               service : ApiService,
                               adapter : QuestionFragment.ExpandableFaqsListAdapter,
                               groupPosition: Int?) {
    val question = DeleteReportLikeQuestion(questionId ?: "")
    // A true needToLike sends "like" and false sends "unlike".
    val action = if (needToLike == false) "unlike" else "like"
    val request = service.likeUnlikeQuestion(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), action, question)

    try {
        val response = request.await()

        if (response.code == 200 && response.status == true) {
            // A null groupPosition falls back to item 0, and a missing liked_by list starts empty
            // and is written back below.
            val listLiked = adapter.listQuest?.get(groupPosition ?: 0)?.liked_by  ?: arrayListOf()
            val userId = UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id  ?: ""

            if (needToLike) {
                listLiked.add(userId)
            } else {
                // remove drops only the first matching id.
                listLiked.remove(userId)
            }

            adapter.listQuest?.get(groupPosition ?: 0)?.liked_by = listLiked

            adapter.notifyDataSetChanged()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
