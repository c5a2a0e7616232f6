/*
 * Posts the account request with the stored token and, on a 200 code, starts the account info
 * fetch.
 */
package com.torbefen.activities

import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

import retrofit2.HttpException

// send user account info request to server, then reload the account info on success
suspend fun MissingInformationActivity.sendAccountInfoRequest(
    apiInterface: ApiService,
    accountRequestModel: AccountRequestModel
) {

    try {
        val response = apiInterface.setAccountInfo(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            accountRequestModel
        ).await()
        // The dialog is hidden before the follow-up call, and a non-200 code or any error ends
        // here with no message.
        setProgressDialogHide()
        if (response.code == 200) {
            getUserAccountInfo()
        }

    } catch (e: HttpException) {
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
    }

}
