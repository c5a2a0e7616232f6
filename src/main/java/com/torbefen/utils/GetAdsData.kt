/*
 * Fetches the ad list using the stored token and splits it into two shared lists on FirebaseUtils:
 * full-screen ads and all other ads. Both lists are replaced only when the reply code is 200 and
 * the message is non-empty. Otherwise the previous lists stay as they were.
 */
package com.torbefen.utils

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getAdsData(service: ApiService) {
    val adsAsync = service.getAdsAsync(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
    try {
        // Any failure from await, whether HTTP or not, is only printed, so the caller never sees
        // an error.
        val resp = adsAsync.await()
        if (resp.code == 200) {
            val listOfAds = resp.message
            if (listOfAds != null && listOfAds.size > 0) {
                // Full-screen ads are kept apart from the ones shown on the home screen
                FirebaseUtils.allAdsDataFullScreen = ArrayList(listOfAds!!.filter {
                    it.type.equals(
                        AppConstants.AdsType.fullScreen, true
                    )
                })
                FirebaseUtils.allAdsDataHome =
                    ArrayList(listOfAds.filter {
                        !it.type.equals(
                            AppConstants.AdsType.fullScreen, true
                        )
                    })
            }
        }
    } catch (httpException: HttpException) {
        httpException.printStackTrace()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
    }
}
