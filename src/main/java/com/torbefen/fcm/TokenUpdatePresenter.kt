/*
 * Sends the device's FCM registration token to the backend and reports the outcome to an
 * FCMTokenUpdate listener. updateFcmNotification wraps the token in an FcmDataModel marked as
 * Android, then awaits the API call in a main-thread coroutine and routes the result to a listener
 * callback.
 */
package com.torbefen.fcm

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatDialog

import com.torbefen.utils.AppConstants
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

open class TokenUpdatePresenter(var mFCMTokenUpdate: FCMTokenUpdate) {

    private var dialog: AppCompatDialog? = null


    fun updateFcmNotification(accessToken: String?, context: Context, token: String) {

        val fcmService = ApiHandler.getApiService()
        val params = FcmDataModel(
            fcm_token = token,
            deviceType = AppConstants.ANDROID
        )

        // GlobalScope is not tied to any lifecycle, so the listener can be called after the caller
        // has gone.
        GlobalScope.launch(Dispatchers.Main) {
            val deferred = fcmService.updateFcmToken(accessToken, params)
            try {
                val response = deferred.await()
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // is passed on as a failure.
                if (response.code == 200) {
                    mFCMTokenUpdate.onTokenUpdated()
                } else {
                    mFCMTokenUpdate.onTokenUpdateFailed(response.code)
                }
            } catch (e: HttpException) {
                Log.d("droidTest", "e 1 :: " + e.message())
                mFCMTokenUpdate.onTokenUpdateFailed(e.code())
            } catch (throwable: Throwable) {
                Log.d("droidTest", "e 2 :: " + throwable.message)
                // -1 marks a failure that carried no HTTP status.
                mFCMTokenUpdate.onTokenUpdateFailed(-1)
            }
        }

    }
}
