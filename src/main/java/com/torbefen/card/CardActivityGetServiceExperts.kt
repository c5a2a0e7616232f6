/*
 * Fetches the student home list of service experts for CardActivity using a caller-built
 * UsersListRequestModel, and appends the results to the pager adapter. It follows the same outcome
 * rules as the mentor list. Data is added only for code 200 with items. Otherwise, the
 * reset-filter popup appears when the service-expert filter is applied and isFilterData is set,
 * and the flag is then cleared.
 */
package com.torbefen.card

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.student.UsersListRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

internal suspend fun CardActivity.getServiceExperts(service: ApiService,studentHomeRequestModel: UsersListRequestModel) {

    // Paging and filter values travel inside the request model, so this function adds only the
    // token.
    val callTotal = service.getStudentHomeList(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        studentHomeRequestModel
    )
    try {
        val listing = callTotal.await()
        setProgressDialogHide()
        isLoading = false


        if (listing.message != null) {
            // Code 200 with an empty list skips the adapter and goes to the filter check instead.
            if (listing.code == 200) {
                if (listing.message.size > 0) {
                    pagerAdapter?.addData(listing.message, null)
                } else if (listing.message.size <= 0 && FirebaseUtils.isServiceExpFilterApplied()) {
                    if (isFilterData) {
                        showResetFilterPopup(false)
                    }
                }
            } else {
                // Items returned with a non-200 code are dropped without being shown.
                if (listing.message.size <= 0 && FirebaseUtils.isServiceExpFilterApplied()) {
                    if (isFilterData) {
                        showResetFilterPopup(false)
                    }
                }
            }
        } else {
            if (FirebaseUtils.isServiceExpFilterApplied()) {
                if (isFilterData) {
                    showResetFilterPopup(false)
                }
            }
        }
        isFilterData = false
    } catch (e: HttpException) {
        // Failures clear the loading state and apply the same popup rule as an empty filtered
        // result.
        setProgressDialogHide()
        isLoading = false
        if (FirebaseUtils.isServiceExpFilterApplied()) {
            if (isFilterData) {
                showResetFilterPopup(false)
            }
        }

        e.printStackTrace()
        // Cleared after logging so that a later page load does not show the reset popup again.
        isFilterData = false

    } catch (e: Throwable) {
        setProgressDialogHide()
        isLoading = false
        if (FirebaseUtils.isServiceExpFilterApplied()) {
            if (isFilterData) {
                showResetFilterPopup(false)
            }
        }

        e.printStackTrace()
        isFilterData = false
    }
}
