/*
 * Adds or removes an accommodation bookmark through ApiService, choosing the call from the
 * accommodation's current isBookmarked flag. The request is awaited, and the progress dialog is
 * hidden on both success and failure. When the response status is true, the flag is flipped in the
 * shared FirebaseUtils list and in the adapter's own list, and then the adapter redraws.
 */
package com.torbefen.card

import com.torbefen.accommodation.BookmarkAccommodation
import com.torbefen.accommodation.Message
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.BookMarkUserResponse
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import kotlinx.coroutines.Deferred

internal suspend fun CardListViewPagerAdapter.bookmarkAccommodation(
    accoDetails: Message?,
    service: ApiService,
    adapter: CardListViewPagerAdapter,
    position: Int
) {
    // A null accoDetails counts as not bookmarked, so the add call is made with an empty id.
    val isBookmarked = accoDetails?.isBookmarked ?: false
    val bookmarkAccommodation = BookmarkAccommodation(accoDetails?.acco_id ?: "")
    val deferred: Deferred<BookMarkUserResponse> = if (isBookmarked) {
        service.deletebookmarkAccommodation(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            bookmarkAccommodation
        )
    } else {
        service.bookmarkAccommodation(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            bookmarkAccommodation
        )
    }
    try {
        val apiResponse: BookMarkUserResponse = deferred.await()

        adapter.setProgressDialogHide()
        // A false status leaves every flag unchanged, but the dialog has already been hidden
        // above.
        if (apiResponse.status) {
            val isToggle = !isBookmarked
            // The index is -1 when the global list is null or has no matching acco_id, and
            // getOrNull(-1) returns null, so the global update is skipped.
            val index =
                FirebaseUtils.accommodationListGlobal?.indexOfFirst { it.acco_id == accoDetails?.acco_id } ?: -1
            FirebaseUtils.accommodationListGlobal?.getOrNull(index)?.isBookmarked =
                isToggle
            // get(position) has no bounds check, so an out-of-range position throws, and the catch
            // below hides the dialog.
            adapter.accommodationList?.get(
                position
            )?.isBookmarked = isToggle
            // With the bookmark filter on, removing a bookmark sets the global accommodation list
            // to null.
            if (FirebaseUtils.isBookmarkedFilterAccommodation) {
                if (!isToggle && FirebaseUtils.accommodationListGlobal != null) {
                    FirebaseUtils.accommodationListGlobal = null
                }
            }
            adapter.notifyDataSetChanged()
        }

    } catch (e: Throwable) {
        adapter.setProgressDialogHide()
        e.printStackTrace()
    }
}
