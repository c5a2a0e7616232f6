/*
 * Fetches account info with the stored token and hides the progress dialog once the call ends. On
 * a 200 code, it saves the reply through the activity, shows a confirmation toast and closes the
 * activity.
 */
package com.torbefen.purchase

import android.widget.Toast
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getUserAccountInfoApi(
    service: ApiService,
    activity: CoinPurchaseActivity
) {
    // This call is outside the try, so an exception thrown here skips the dialog-hiding catch
    // blocks.
    val userAccountInfoDeferred = service.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
    try {
        var userAccountInfo= userAccountInfoDeferred.await()
        activity.setProgressDialogHide()
        if (userAccountInfo.code==200){
          activity.saveToUserPreferenceAccountInfo(userAccountInfo)
            Toast.makeText(activity,"Membership activated",Toast.LENGTH_SHORT).show()
            // Finishing comes last, so the account info is already saved before the screen closes.
            activity.finish()
        }
    } catch (e: HttpException) {
        activity.setProgressDialogHide()
    } catch (e: Throwable) {
        activity.setProgressDialogHide()
    }
}
