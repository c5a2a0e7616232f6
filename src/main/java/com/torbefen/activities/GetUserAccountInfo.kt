/*
 * Fetches the account info with the stored token and hides the progress dialog. On a 200 code it
 * caches the result, subscribes to the user's push topic when notifications are on, and calls
 * showNotApprovedDialog.
 */
package com.torbefen.activities

import com.google.firebase.messaging.FirebaseMessaging
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException
import java.util.concurrent.CancellationException

suspend fun HomeActivity.getUserAccountInfo(
    service: ApiService
) {
    try {
        val model = service.getAccountInfo(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)
        ).await()

        setProgressDialogHide()

        if (model.code == 200) {
            saveToUserPreferenceAccountInfo(model)

            // The user's own topic is the user id, as at login and in the notification setting.
            if (model.data.notification) FirebaseMessaging.getInstance().subscribeToTopic(model.data.user_id)

            UtilFunctions.showNotApprovedDialog(this)
        }
    } catch (e: HttpException) {
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
        // A cancellation is rethrown after the dialog is hidden, so the coroutine stops instead of
        // carrying on as though the call had finished.
        if (e is CancellationException) throw e
    }
}
