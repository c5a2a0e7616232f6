/*
 * Logs in as a guest through the login endpoint, stores the returned access token in shared
 * preferences, then has the fragment load topics and set its data. Any other response or thrown
 * error shows a toast instead.
 */
package com.torbefen.questionanswer

import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException

import com.torbefen.loginsignup.login.LoginRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun getGuestQuestions(service : ApiService, loginRequestModel : LoginRequestModel, fragment: QuestionFragment) {
    val request = service.login(loginRequestModel)

    try {
        val response = request.await()

        // Success needs both a 200 code and non-null data, and the token is saved before getTopics
        // and setData run.
        if (response.code == 200 && response.data != null) {
            SharedPrefsUtils.setStringPreference(AppConstants.TOKEN, response.data.access_token)

            fragment.getTopics()
            fragment.setData()
        } else {
            if (response.message.contains("Verify your email", true)) {
                Toast.makeText(fragment.activity, "Please login to continue", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(fragment.activity, response.message, Toast.LENGTH_LONG).show()
            }
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so that a cancelled coroutine still ends.
        if (t is CancellationException) throw t
        // Errors are logged and shown to the user
        Log.e("getGuestQuestions", "Guest login failed", t)
        fragment.activity?.let { Toast.makeText(it, t.message ?: "Something went wrong", Toast.LENGTH_LONG).show() }
    }
}
