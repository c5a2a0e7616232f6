/*
 * Fetches the mentor home list for CardActivity using a request model built by the caller, and
 * appends the mentors to the pager adapter. Empty, missing or failed results show the reset-filter
 * popup only when a service-expert filter is applied and isFilterData is set. isFilterData is
 * cleared on every path so the popup appears at most once per filter change.
 */
package com.torbefen.card

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.mentor.MentorHomeListRequest
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

internal suspend fun CardActivity.getMentorHomeList(service: ApiService,requestModel: MentorHomeListRequest) {
    val callTotal = service.getMentorHomeList(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        requestModel
    )
    try {
        val listing = callTotal.await()
        isLoading = false
        setProgressDialogHide()
        if (listing.message != null) {
            // Data is added only for code 200 with at least one item. For example, code 200 with 0
            // items falls through to the filter check.
            if (listing.code == 200) {
                if (listing.message.size > 0) {
                    pagerAdapter?.addData(listing.message, null)
                } else if (listing.message.size <= 0 && FirebaseUtils.isServiceExpFilterApplied()) {
                    if (isFilterData) {
                        showResetFilterPopup(false)
                    }
                }
            } else {
                // A non-200 response with items is ignored. With no items, it is handled like an
                // empty filtered result.
                if (listing.message.size <= 0 && FirebaseUtils.isServiceExpFilterApplied()) {
                    if (isFilterData) {
                        showResetFilterPopup(false)
                    }
                }
            }
        } else {
            // A null message list counts as no results.
            if (FirebaseUtils.isServiceExpFilterApplied()) {
                if (isFilterData) {
                    showResetFilterPopup(false)
                }
            }
        }
        isFilterData = false
    } catch (e: HttpException) {
        // isLoading and the dialog are cleared on failure too, so the next load can start.
        setProgressDialogHide()
        isLoading = false
        if (FirebaseUtils.isServiceExpFilterApplied()) {
            if (isFilterData) {
                showResetFilterPopup(false)
            }
        }
        isFilterData = false
        e.printStackTrace()

    } catch (e: Throwable) {
        setProgressDialogHide()
        isLoading = false
        if (FirebaseUtils.isServiceExpFilterApplied()) {
            if (isFilterData) {
                showResetFilterPopup(false)
            }
        }
        isFilterData = false
        e.printStackTrace()
    }
}
