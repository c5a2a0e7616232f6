/*
 * Posts account info under the token saved in shared preferences, then hides the activity's
 * progress dialog once the call ends. Only a 200 code asks the activity to upgrade membership for
 * the given month count.
 */
package com.torbefen.purchase

import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun callAccountInfoApi(
    service: ApiService,
    infoModel: AccountRequestModel, activity: CoinPurchaseActivity, numberofmonth: Int
) {
    // The request starts before the try block, so a failure while creating it reaches the caller
    // and leaves the dialog showing.
    val userAccountInfoDeferred = service.setAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),infoModel)
    try {
        var userAccountInfo= userAccountInfoDeferred.await()
        activity.setProgressDialogHide()
        if (userAccountInfo.code==200){
            activity.upgradeMembership(numberofmonth)
        }
    } catch (e: HttpException) {
        // Errors are swallowed here, and the user gets no message.
        activity.setProgressDialogHide()
    } catch (e: Throwable) {
        activity.setProgressDialogHide()
    }
}
