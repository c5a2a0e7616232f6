/*
 * Sends a like or unlike for one comment with the stored token, passing the kind as the string
 * "like" or "unlike". On a 200 code with a true status it adds the current user's id to the
 * comment's liked_by list, or removes it, and redraws. The server's message is then shown in a
 * long toast.
 */
package com.torbefen.questionanswer

import android.annotation.SuppressLint
import android.widget.Toast
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService

@SuppressLint("NotifyDataSetChanged")
suspend fun likeUnlikeComment(
    commentId: String?, needToLike: Boolean,
    service: ApiService,
    adapter: QuestionFragment.ExpandableFaqsListAdapter,
    groupPosition: Int?,
    commentPosition: Int?
) {
    try {
        val deleteReportLike =
            DeleteReportLikeComment(commentId ?: "")
        val likeOrUnlikeType = if (needToLike) "like" else "unlike"
        val deferred =
            service.likeUnlikeComment(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                ), likeOrUnlikeType, deleteReportLike
            )
        val response = deferred.await()
        if (response.code == 200 && response.status) {
            // Null positions fall back to 0, which selects the first question and its first
            // comment.
            var listOfLikeby =
                adapter.listQuest?.get(groupPosition ?: 0)?.comments?.get(commentPosition ?: 0)
                    ?.liked_by
            // A comment with no liked_by list gets a new one, which is assigned back afterwards so
            // the first like is kept.
            if (listOfLikeby == null) {
                listOfLikeby = ArrayList()
            }
            if (needToLike) {
                // add appends without checking for the id already being there, and with no account
                // info an empty string is added.
                listOfLikeby.add(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id ?: "")
            } else {
                listOfLikeby.remove(UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id ?: "")
            }
            adapter.listQuest?.get(groupPosition ?: 0)?.comments?.get(commentPosition ?: 0)?.liked_by =
                listOfLikeby
            adapter.notifyDataSetChanged()
        }
        // The toast also shows when the status is false, but not when an exception was thrown.
        Toast.makeText(adapter._context, response.message, Toast.LENGTH_LONG).show()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
