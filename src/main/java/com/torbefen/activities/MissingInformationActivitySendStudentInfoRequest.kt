package com.torbefen.activities

import android.widget.Toast
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService

// send student info request to server, then the account info on success
suspend fun MissingInformationActivity.sendStudentInfoRequest(
    apiInterface: ApiService,
    studentRequestModel: StudentRequestModel
) {

    // On a thrown error the progress dialog is hidden and the error is shown to the user.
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
        setProgressDialogHide()
        Toast.makeText(this, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
    }

}
