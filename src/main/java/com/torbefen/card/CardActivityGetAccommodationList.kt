/*
 * Loads one page of accommodation listings for CardActivity and appends them to the pager adapter.
 * The query depends on the user type, and the bookmark flag switches to a different endpoint. The
 * progress dialog is hidden whether the call succeeds or fails.
 */
package com.torbefen.card

import android.util.Log
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

internal suspend fun CardActivity.getAccommodationList(service: ApiService, offset: Int) {
    val map = HashMap<String, String>()
    // When isUserTypeStudentPermanentAndWorker is false, the query asks for user=self. Otherwise
    // it filters by college, and only when selectedUniversity is not empty.
    if (!UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
        map["user"] = "self"
    } else {
        if (FirebaseUtils.selectedUniversity.isNotEmpty()) {
            map["college"] = FirebaseUtils.selectedUniversity
        }
    }

    // The bookmarked endpoint takes only the token, so the page size, offset and query map play no
    // part in that mode.
    val call = if (FirebaseUtils.isBookmarkedFilterAccommodation) {
        service.getAccommodationListBookmarked(
            SharedPrefsUtils.getStringPreference(
                AppConstants.TOKEN
            )
        )
    } else service.getAccommodationList(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), 10, offset, map
    )
    try {
        val listing = call.await()
        setProgressDialogHide()
        // isLoading is reset only when a successful, non-empty page arrives. An empty page or a
        // failure leaves it as it was.
        if (listing.status && listing.message.size > 0) {
            isLoading = false
            pagerAdapter?.addData(null, listing.message)
        }
    } catch (e: HttpException) {
        setProgressDialogHide()
        e.printStackTrace()
        Log.d("droidTest", "e 1 :: " + e.message())
    } catch (e: Throwable) {
        setProgressDialogHide()
        e.printStackTrace()
        Log.d("droidTest", "e 2 :: " + e.message)
    }
}
