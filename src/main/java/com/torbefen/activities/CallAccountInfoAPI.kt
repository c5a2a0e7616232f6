/*
 * Sends the edited account details to the server with the stored token and waits for the reply.
 * The progress dialog is hidden on every path. On a 200 code the account info is reloaded through
 * getUserAccountInfo; any other code shows the server message as a short toast.
 */
package com.torbefen.activities

import android.widget.Toast
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun HomeActivity.callAccountInfoAPI(
    service: ApiService,
    infoModel: AccountRequestModel
) {
    try {
        val model = service.setAccountInfo(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            infoModel
        ).await()

        setProgressDialogHide()

        if (model.code == 200) {
            getUserAccountInfo()
        } else {
            Toast.makeText(this, model.message, Toast.LENGTH_SHORT).show()
        }
    } catch (e: HttpException) {
        // Errors are swallowed after closing the dialog, so the caller sees no exception.
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
    }
}
