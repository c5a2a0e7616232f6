/*
 * Requests the accommodation banners for the user's arrival country. When the status is true and
 * the message is non-null, it stores the whole response in FirebaseUtils.importantLinks. Every
 * error path hides the progress dialog and logs the error.
 */
package com.torbefen.home.student

import android.util.Log
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getServiceBanner(apiService: ApiService, fragment: HomeFragment){
    try {
        // The country comes from accountInfoModel with spaces replaced, so "New Zealand" becomes
        // "New_Zealand". If any link in that chain is null, null is sent.
        val serviceBannerObj = apiService.getServicesBanners(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            AppConstants.SERVICETYPES.SERVICE_ACCOMMODATION, fragment.accountInfoModel?.data?.arrival_country?.replace(" ","_")?.trim()).await()
        fragment.setProgressDialogHide()
        if (serviceBannerObj.status && serviceBannerObj.message != null) FirebaseUtils.importantLinks = serviceBannerObj
    } catch (e: HttpException) {
        fragment.setProgressDialogHide()
        e.printStackTrace()
        Log.d("droidTest","e 1 :: " + e.message())
    }catch (e: Throwable){
        fragment.setProgressDialogHide()
        e.printStackTrace()
        Log.d("droidTest","e 2 :: " + e.message)
    }
}
