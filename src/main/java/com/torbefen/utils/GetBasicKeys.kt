/*
 * Loads key/value settings from the server using the stored token and routes each recognised key
 * name to its target. The AWS access key and secret go to UtilFunctions setters. The subscription,
 * ads and offers flags and the Facebook, Instagram and LinkedIn page URLs are stored as raw
 * strings in shared FirebaseUtils fields. Nothing is written unless the reply code is 200 and the
 * message is non-empty, and every exception is only printed.
 */
package com.torbefen.utils

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun getBasicKeys(service: ApiService) {
    val basicKeys = service.getBasicKeys(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
    try {
        val resp = basicKeys.await()
        if (resp.code == 200 && resp.message.size > 0) {
            for (item in resp.message!!) {
                // Key names are matched case-sensitively with equals, and a name that matches no
                // constant is skipped. If a name appears more than once in the list, the last
                // entry wins, because each match simply overwrites the field.
                if (item.key_name.equals(AppConstants.AWS_S3_ACCESS_KEY_ID)) UtilFunctions.setAWSKey(
                    item.key_value
                ) else if (item.key_name.equals(
                        AppConstants.AWS_S3_ACCESS_KEY_SECRET
                    )
                ) UtilFunctions.setAWSSecret(item.key_value) else if (item.key_name.equals(
                        AppConstants.SUBSCRIPTION_CLAIM_AVAILABLE
                    )
                ) FirebaseUtils.isFreeSubscriptionAvailable = item.key_value else if (item.key_name.equals(
                        AppConstants.NEED_TO_SHOW_ADS
                    )
                ) FirebaseUtils.isNeedToShowAds = item.key_value else if (item.key_name.equals(
                        AppConstants.FACEBOOK_PAGE_URL
                    )
                ) FirebaseUtils.facebookPageUrl = item.key_value else if (item.key_name.equals(
                        AppConstants.INSTA_PAGE_URL
                    )
                ) FirebaseUtils.instaPageUrl = item.key_value else if (item.key_name.equals(
                        AppConstants.LINKDIN_PAGE_URL
                    )
                ) FirebaseUtils.linkedinPageUrl = item.key_value else if (item.key_name.equals(
                        AppConstants.IS_OFFERS_AVAILABLE
                    )
                ) FirebaseUtils.isOffersAvailable = item.key_value
            }
        }
    } catch (httpException: HttpException) {
        httpException.printStackTrace()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
    }
}
