/*
 * Fetches the account info for the token stored in shared preferences and hands a code-200
 * response to the fragment to save. The progress dialog is hidden after success or failure, but
 * not on cancellation.
 */
package com.torbefen.home.student

import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import kotlin.coroutines.cancellation.CancellationException

suspend fun callGetInfoApi(apiService: ApiService, fragment: HomeFragment) {
    try {
        val accountInfoObj =
            apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
        fragment.setProgressDialogHide()
        // The safe call means a null response is skipped, as is any code other than 200.
        if (accountInfoObj?.code == 200){
            fragment.saveToUserPreferenceAccountInfo(accountInfoObj)
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being treated as a failed
        // request.
        if (e is CancellationException) throw e
        // Failures are silently ignored
        fragment.setProgressDialogHide()
    }
}
