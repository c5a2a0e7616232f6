/*
 * Fetches a page of fellow aspirants for CardActivity, sending the paging values and every student
 * filter held in FirebaseUtils, then appends the aspirants to the pager adapter. isLoading and the
 * progress dialog are cleared on every outcome. When a filter is applied and the request gives
 * nothing usable, a reset-filter popup appears, but only while isFilterData is set, and every path
 * clears that flag at the end.
 */
package com.torbefen.card

import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

internal suspend fun CardActivity.getFellowAspirants(service: ApiService, offset: Int) {
        // True only for a non-empty arrival_province. A null account, null data or null province
        // all give false.
        var isArrivalProvinceAvaiable = (accountInfoModel?.data?.arrival_province
                ?: "").isNotEmpty()

        // Page size is fixed at 10 and offset is passed through unchanged, so offset 20 asks for
        // items from position 20 onward.
        val callTotal = service.getStudentCoTravellers(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                10, offset, isArrivalProvinceAvaiable
                , FirebaseUtils.studentFilteredAge
                , FirebaseUtils.studentFilteredVisaStatus
                , FirebaseUtils.studentFilteredUniversity
                , FirebaseUtils.studentFilteredLanguage
                , FirebaseUtils.studentFilteredGender
                , FirebaseUtils.studentFilteredNationality
                , FirebaseUtils.studentFilteredProvince
                , FirebaseUtils.studentFilteredCity
                , FirebaseUtils.studentFilteredMonth
                , FirebaseUtils.studentFilteredYear
                , UtilFunctions.getUserTypeToPass(this)
                , FirebaseUtils.studentFilteredFName
                , FirebaseUtils.studentFilteredLName,
            accountInfoModel?.data?.group_code
        )
        try {
            val listing = callTotal.await()
            setProgressDialogHide()
            isLoading = false
            if(listing.message != null) {
                if (listing.status) {
                    // The total count is stored globally before the page is added, even when the
                    // page itself is empty.
                    FirebaseUtils.fellowAspirantCount = listing.message.count
                    pagerAdapter?.addData(listing.message.aspirants, null)
                    // An empty page while a filter is applied counts as a failed search and offers
                    // to reset the filters.
                    if (listing.message.aspirants.size <= 0 && FirebaseUtils.checkIfFellowAspirantFilterApply()) {
                        if (isFilterData) {
                            showResetFilterPopup(false)
                        }
                    }
                } else {
                    // A false status is treated like an empty result when a filter is applied.
                    if (FirebaseUtils.checkIfFellowAspirantFilterApply()) {
                        if (isFilterData) {
                            showResetFilterPopup(false)
                        }
                    }
                }
            } else {
                if (FirebaseUtils.checkIfFellowAspirantFilterApply()) {
                    if (isFilterData) {
                        showResetFilterPopup(false)
                    }
                }
            }
            // Cleared after any response so that later paging calls for the same filter do not
            // show the popup again.
            isFilterData = false
        } catch (e: HttpException) {
            // A failed call follows the same popup rule as an empty filtered result.
            isLoading = false
            setProgressDialogHide()
            e.printStackTrace()
            e.printStackTrace()
            if (FirebaseUtils.checkIfFellowAspirantFilterApply()) {
                if (isFilterData) {
                    showResetFilterPopup(false)
                }
            }
            isFilterData = false

        } catch (e: Throwable) {
            isLoading = false
            setProgressDialogHide()
            e.printStackTrace()
            e.printStackTrace()
            if (FirebaseUtils.checkIfFellowAspirantFilterApply()) {
                if (isFilterData) {
                    showResetFilterPopup(false)
                }
            }
            isFilterData = false
        }

}
