/*
 * Sends a coin update with the stored token and hides the progress dialog once the call ends. A
 * 200 reply triggers a coin-balance refresh, a toast naming the purchased amount and closing the
 * activity. A non-200 code or any exception only hides the dialog.
 */
package com.torbefen.purchase

import android.widget.Toast
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun upgradeCoinsApi(
    service: ApiService,
    infoModel: UpdateCoinsModel,
    activity: CoinPurchaseActivity
) {
    // Building the request sits outside the try, so its exceptions bypass the catch blocks.
    val userAccountInfoDeferred =
        service.updateUserCoinsAsync(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),infoModel)
    try {
        var userAccountInfo = userAccountInfoDeferred.await()
        activity.setProgressDialogHide()
        if (userAccountInfo.code == 200) {
            CoinsUtilFunctions.getUserCoinApi()
            // The message reads numberofCoins from the activity at this moment, so that field must
            // already hold the amount bought.
            Toast.makeText(
                activity,
                "${activity.numberofCoins} Coins has successfully added to your account",
                Toast.LENGTH_LONG
            ).show()
            activity.finish()
        }
    } catch (e: HttpException) {
        activity.setProgressDialogHide()
    } catch (e: Throwable) {
        activity.setProgressDialogHide()
    }
}
