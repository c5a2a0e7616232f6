/*
 * Sends a membership upgrade with the stored token and hides the progress dialog once the call
 * ends. A 200 reply asks the activity to reload account info; any other code shows the server's
 * message.
 */
package com.torbefen.purchase

import android.widget.Toast
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun upgradeMembershipApi(
    service: ApiService,
    infoModel: UpgradeMembershipModel,
    activity: CoinPurchaseActivity
) {
    // An exception raised while creating this request escapes uncaught, because the try begins
    // afterward.
    val userAccountInfoDeferred =
        service.updateUserMembershipAsync(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),infoModel)
    try {
        var userAccountInfo = userAccountInfoDeferred.await()
        activity.setProgressDialogHide()
        if (userAccountInfo.code == 200) {
            activity.getUserAccountInfo()
        } else {
            // Only a non-200 reply surfaces text to the user; exceptions below just hide the
            // dialog silently.
            Toast.makeText(activity,userAccountInfo.message,Toast.LENGTH_SHORT).show()
        }
    } catch (e: HttpException) {
        activity.setProgressDialogHide()
    } catch (e: Throwable) {
        activity.setProgressDialogHide()
    }
}
