/*
 * Fetches the full topic list with the stored token and, on code 200, replaces the shared
 * allTopics value outright; any other code or error only hides the progress dialog.
 */
package com.torbefen.questionanswer

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun QuestionFragment.loadTopics(
    firebaseApi: ApiService
) {
    val deferred = firebaseApi.getTopicsList(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
    try {
        val response = deferred.await()
        setProgressDialogHide()
        if (response.code == 200) {
            FirebaseUtils.allTopics = response.message
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        setProgressDialogHide()
    }
}
