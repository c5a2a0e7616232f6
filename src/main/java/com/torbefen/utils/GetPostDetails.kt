/*
 * Fetches a single post by id, stores it in FirebaseUtils.notificationPostDetails and opens
 * SecondLevelActivity. The intent carries only the localized post label under "OptionClicked", so
 * the post itself travels through the shared field, which must be filled before startActivity. The
 * progress dialog is hidden on both success and failure, and any exception is only printed.
 */
package com.torbefen.utils

import android.content.Intent
import com.torbefen.R
import com.torbefen.activities.SecondLevelActivity
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.retrofit.ApiService

suspend fun getPostDetails(
    service: ApiService,
    postId: String,
    baseActivity: BaseActivity?
) {
    val deferred = service.getSinglePostDetailsFromNotification(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), postId
    )
    try {
        val resp = deferred.await()
        baseActivity?.setProgressDialogHide()
        if (resp.code == 200) {
            FirebaseUtils.notificationPostDetails = resp.message
            // Fill the post's author fields from the stored account info
            if (UtilFunctions.getUserPreferenceAccountInfo() != null) {
                // Account info is read again for each field. If its data section is null, the
                // field is set to null instead of keeping the server's value.
                FirebaseUtils.notificationPostDetails.first_name =
                    UtilFunctions.getUserPreferenceAccountInfo()?.data?.first_name
                FirebaseUtils.notificationPostDetails.last_name =
                    UtilFunctions.getUserPreferenceAccountInfo()?.data?.last_name
                FirebaseUtils.notificationPostDetails.image =
                    UtilFunctions.getUserPreferenceAccountInfo()?.data?.image
                FirebaseUtils.notificationPostDetails.role_type =
                    UtilFunctions.getUserPreferenceAccountInfo()?.data?.role_type
            }
            val postIntent = Intent(baseActivity, SecondLevelActivity::class.java)
            // The extra key here is a literal string, not an AppConstants entry.
            postIntent.putExtra(
                "OptionClicked", baseActivity?.getString(R.string.post)
            )
            baseActivity?.startActivity(postIntent)
        }
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        baseActivity?.setProgressDialogHide()
    }
}
