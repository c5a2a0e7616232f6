/*
 * Loads the universities that match a filter, using the stored token, and then fills the card
 * pager. Success and both failure branches clear isLoading, hide the progress dialog and end with
 * setPagerAdapter, so the pager is rebuilt even after an error. An empty result or a failure
 * offers the reset-filter popup only when a university filter is applied.
 */
package com.torbefen.card

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.student.UniversityFilterRequest
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun fetchUniversityList(
    service: ApiService,
    universityFilterRequest: UniversityFilterRequest,
    activity: CardActivity
) {

    val universityRequest = service.getUniversitiesBasedOnFilter(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        universityFilterRequest)
    try {

        val universityData = universityRequest.await()
        activity.isLoading = false
        activity.setProgressDialogHide()

        // The list is replaced only when message is non-null and the code is 200. Otherwise the
        // earlier list stays in place and the pager is rebuilt from it.
        universityData.message?.let {

            if (universityData.code == 200)
                activity.universitiesList = it
        }

        // An empty or null list after the call is treated like a failure for the reset-filter
        // prompt.
        if (!(activity.universitiesList != null && activity.universitiesList!!.size > 0)) {
            if (FirebaseUtils.isUniversityFilterApplied()) {
                activity.showResetFilterPopup(true)
            }
        }
        activity.setPagerAdapter()

    } catch (e: HttpException) {
        activity.isLoading = false
        activity.setProgressDialogHide()

        if (FirebaseUtils.isUniversityFilterApplied()) {
            activity.showResetFilterPopup(true)
        }
        activity.setPagerAdapter()
        e.printStackTrace()
    } catch (e: Throwable) {
        activity.isLoading = false
        activity.setProgressDialogHide()

        if (FirebaseUtils.isUniversityFilterApplied()) {
            activity.showResetFilterPopup(true)
        }
        activity.setPagerAdapter()
        e.printStackTrace()
    }
}
