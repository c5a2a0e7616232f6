/*
 * Fetches one page of posts for the fragment's current topic and post type, then merges it into
 * the shared global list that matches questionsOrEvents before refreshing the adapter. The group
 * code comes from stored account info and the token from preferences, while count and offset pass
 * through as given. On a non-200 code or a thrown error only the progress dialog is hidden, so the
 * global lists stay untouched.
 */
package com.torbefen.questionanswer

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService

suspend fun QuestionFragment.loadQuestionsWithComment(
    firebaseApi: ApiService,
    count: Int?,
    offset: Int?
) {
    var groupName: String? =
        UtilFunctions.getUserPreferenceAccountInfo()?.data?.group_code
    // Admins query without a group code
    if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
            .equals(AppConstants.USERTYPE_ADMIN, true)
    )
        groupName = ""
    // Building the request sits outside the try, so only failures while awaiting the result are
    // caught below.
    val deferred = firebaseApi.getQuestionsWithComment(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        count, offset,
        selectedTopicId,
        questionType,
        groupName
    )
    try {
        val response = deferred.await()
        setProgressDialogHide()
        if (response.code == 200) {
            // isLoading is cleared only when the page held items; an empty page leaves it as it
            // was.
            if (response.message.size > 0) {
                isLoading = false
            }
            if (questionsOrEvents == AppConstants.EVENTS) {
                // The first page stores the response list itself and later pages append to it, so
                // pages of 10 and then 10 leave 20 entries.
                if (FirebaseUtils.eventsListGlobal == null)
                    FirebaseUtils.eventsListGlobal = response.message
                else
                    FirebaseUtils.eventsListGlobal!!.addAll(response.message)
            } else if (questionsOrEvents == AppConstants.NEWS) {
                if (FirebaseUtils.newsListGlobal == null)
                    FirebaseUtils.newsListGlobal = response.message
                else
                    FirebaseUtils.newsListGlobal!!.addAll(response.message)
            } else if (questionsOrEvents == AppConstants.VIDEO_BANNER) {
                if (FirebaseUtils.videoListGlobal == null)
                    FirebaseUtils.videoListGlobal = response.message
                else
                    FirebaseUtils.videoListGlobal!!.addAll(response.message)
            } else if (questionsOrEvents == AppConstants.QUIZ_BANNER) {
                if (FirebaseUtils.quizListGlobal == null)
                    FirebaseUtils.quizListGlobal = response.message
                else
                    FirebaseUtils.quizListGlobal!!.addAll(response.message)
            } else if (questionsOrEvents == AppConstants.SP_FEEDS) {
                if (FirebaseUtils.feedListGlobal == null)
                    FirebaseUtils.feedListGlobal = response.message
                else
                    FirebaseUtils.feedListGlobal!!.addAll(response.message)
            } else {
                // Any questionsOrEvents value not matched above lands in the questions list.
                if (FirebaseUtils.questionsListGlobal == null)
                    FirebaseUtils.questionsListGlobal = response.message
                else
                    FirebaseUtils.questionsListGlobal!!.addAll(response.message)
            }
            setAdapter()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        setProgressDialogHide()
    }
}
