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

            // The topic is the first and last name joined by an underscore, e.g. "first_last".
            FirebaseMessaging.getInstance().subscribeToTopic(model.data.first_name + "_" + model.data.last_name)

            // Shown after every successful fetch. No account status is checked here.
            UtilFunctions.showNotApprovedDialog(this)
        }
    } catch (e: HttpException) {
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
        if (e is CancellationException) throw e
    }
}
