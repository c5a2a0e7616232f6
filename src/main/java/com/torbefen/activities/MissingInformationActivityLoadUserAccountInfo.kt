/*
 * Fetches the account info with the stored token and, on a 200 code, saves it, shows a toast and
 * finishes the activity with RESULT_OK and an empty intent.
 */
package com.torbefen.activities

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

import retrofit2.HttpException

// load user account info, save it and close the screen with an OK result
suspend fun MissingInformationActivity.getUserAccountInfo(
    apiInterface: ApiService
) {

    try {
        val response =
            apiInterface.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                .await()
        setProgressDialogHide()
        if (response.code == 200) {
            saveToUserPreferenceAccountInfo(response)
            Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    } catch (e: HttpException) {
        // Errors are swallowed, so only the dialog is hidden and the screen stays open, as it also
        // does for a non-200 code.
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
    }

}
