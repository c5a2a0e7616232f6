/*
 * Suspending HomeActivity extension that sends a membership update with the stored token, hides
 * the progress dialog once the call ends or fails, and reloads account info when the response code
 * is 200.
 */
package com.torbefen.activities

import android.widget.Toast
import com.torbefen.purchase.UpgradeMembershipModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun HomeActivity.upgradeMembership(service: ApiService, infoModel : UpgradeMembershipModel) {

    // The request is created outside the try, so an exception thrown here escapes; only failures
    // while awaiting are caught below.
    val deferred = service.updateUserMembershipAsync(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        infoModel
    )
    try {
        val response = deferred.await()
        setProgressDialogHide()
        if(response.code == 200)
        {
            callAccountInfoAPI()
        }
        else
        {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
        }
    } catch (httpException: HttpException) {
        setProgressDialogHide()

    } catch (throwable: Throwable) {
        setProgressDialogHide()
    }
}
