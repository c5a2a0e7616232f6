/*
 * Loads either the current user's own stories or all stories for the user's group. It refills the
 * matching list and then refreshes the stories adapter.
 */
package com.torbefen.activities

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun HomeActivity.getStories(
    needToGetSelf: Boolean,
    service: ApiService
) {
    try {
        val model = if (needToGetSelf) {
            service.getSelfStories(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
        } else {
            // The group code comes from the cached account info and is null when nothing is
            // cached.
            service.getAllStories(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                getUserPreferenceAccountInfo()?.data?.group_code
            ).await()
        }

        /*  Handle Model Here   */
        if (model.code == 200) {
            // Only a 200 code replaces list contents, yet the adapter is refreshed for any code. A
            // null results field leaves the chosen list cleared and empty.
            if (needToGetSelf) {
                selfStoriesList.clear()
                model.data?.results?.let { selfStoriesList.addAll(it) }
            } else {
                storiesList.clear()
                model.data?.results?.let { storiesList.addAll(it) }
            }
        }

        setStoriesAdapter()
    } catch (ex: HttpException) {
        ex.printStackTrace()
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
}
