package com.torbefen.activities

import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

// send student info request to server, then the account info on success
suspend fun MissingInformationActivity.sendStudentInfoRequest(
    apiInterface: ApiService,
    studentRequestModel: StudentRequestModel
) {

    // Any failure is dropped silently, and the progress dialog is hidden only when the call
    // returns.
    try {
        val response = apiInterface.setStudentInfo(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            studentRequestModel
        ).await()
        setProgressDialogHide()
        // On any other code the account info is not reloaded.
        if (response.code == 200) {
            callAccountInfoAPI()
        }

    } catch (e: Throwable) {
    }

}
