/*
 * Requests another user's account details and then opens CardActivity to show them as an
 * other-user card at position 0, titled with the user's role type. The reply is passed through the
 * static CardActivity.singleUserDetails, not the intent, so it must be assigned before
 * startActivity. The progress dialog is hidden whether await returns or fails.
 */
package com.torbefen.utils

import android.content.Intent
import com.torbefen.base.BaseActivity
import com.torbefen.card.CardActivity
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getOtherUserAccountInfoAndOpenCard(
    service: ApiService, userId: String, baseActivity: BaseActivity?
) {
    val deferred = service.getOtherUserAccountDetails(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), userId
    )
    try {
        val resp = deferred.await()
        // The dialog is hidden before the code check, so a non-200 reply just closes it without
        // opening anything.
        baseActivity?.setProgressDialogHide()
        if (resp.code == 200) {
            CardActivity.singleUserDetails = resp
            val intent = Intent(baseActivity?.applicationContext, CardActivity::class.java)
            intent.putExtra(AppConstants.PutExtraKeys.positionKey, 0)
            intent.putExtra(
                AppConstants.PutExtraKeys.pageTitleKey,
                UtilFunctions.getRoleType(resp.data.role_type, baseActivity)
            )
            intent.putExtra(AppConstants.PutExtraKeys.typeKey, AppConstants.USERTYPE_OTHER)
            baseActivity?.startActivity(intent)
        }
    } catch (httpException: HttpException) {
        httpException.printStackTrace()
        baseActivity?.setProgressDialogHide()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        baseActivity?.setProgressDialogHide()
    }
}
