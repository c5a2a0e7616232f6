/*
 * Bookmarks or unbookmarks a user through ApiService, calling the add endpoint when isBookMarked
 * is false and the delete endpoint otherwise. On a response code of 200 it flips the flag on the
 * adapter's usersList entry at position and on the first matching user in one of four
 * FirebaseUtils global lists. If usersList is null, it flips the flag on accountInfoModel instead.
 * It then sets FirebaseUtils.needsToUpdateBookmark, redraws and shows the server message, while
 * any other code only shows the message. Failures are logged and only hide the dialog.
 */
package com.torbefen.card

import android.util.Log
import android.widget.Toast
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.BookMarkUserResponse
import com.torbefen.home.BookmarkUserRequest
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import kotlinx.coroutines.Deferred
import retrofit2.HttpException

internal suspend fun CardListViewPagerAdapter.toggleBookMark(
    isBookMarked: Boolean, service: ApiService,
    bookMarkUserRequest: BookmarkUserRequest,
    adapter: CardListViewPagerAdapter, position: Int
) {
    val deferred: Deferred<BookMarkUserResponse> = if (!isBookMarked) {
        service.bookMarkUserAsync(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            bookMarkUserRequest
        )
    } else {
        service.deleteBookmarkUserAsync(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            bookMarkUserRequest
        )
    }
    try {
        val apiResponse: BookMarkUserResponse = deferred.await()

        adapter.setProgressDialogHide()
        val code = apiResponse.code
        // Success is judged by the code field in the response body.
        if (apiResponse.code == 200) {
            if (adapter.usersList != null) {
                adapter.usersList?.get(
                    position
                )?.bookmarked = !isBookMarked
                val userId = adapter.usersList?.get(position)?.user_id
                // The lists are checked in this fixed order, and only the first list that holds
                // userId is updated, so a user present in two lists changes in one only.
                if (FirebaseUtils.studentListResponseGlobal?.any { it.user_id == userId } == true) {
                    // first finds the same element that any just matched.
                    FirebaseUtils.studentListResponseGlobal?.first { it.user_id == userId }?.bookmarked =
                        !isBookMarked
                } else if (FirebaseUtils.listFellowAspirantsGlobal?.any { it.user_id == userId } == true) {
                    FirebaseUtils.listFellowAspirantsGlobal?.first { it.user_id == userId }?.bookmarked =
                        !isBookMarked
                } else if (FirebaseUtils.seniourBuddyListResponseGlobal?.any { it.user_id == userId } == true) {
                    FirebaseUtils.seniourBuddyListResponseGlobal?.first { it.user_id == userId }?.bookmarked =
                        !isBookMarked
                } else if (FirebaseUtils.mentorListGlobal?.any { it.user_id == userId } == true) {
                    FirebaseUtils.mentorListGlobal?.first { it.user_id == userId }?.bookmarked =
                        !isBookMarked
                }
            } else {
                // When usersList is null, position is not used, and only the flag on
                // accountInfoModel's data changes.
                adapter.accountInfoModel?.data?.bookmarked = !isBookMarked
            }

            // This is set after every 200 response, even when no global list held the user.
            FirebaseUtils.needsToUpdateBookmark = true
            adapter.notifyDataSetChanged()
            Toast.makeText(adapter.context, apiResponse.message, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(adapter.context, apiResponse.message, Toast.LENGTH_LONG).show()
        }

    } catch (e: HttpException) {
        // HttpException is caught before Throwable, so its message() text is logged separately
        // from other failures.
        Log.d("droidTest", "e 1 :: " + e.message())
        adapter.setProgressDialogHide()
    } catch (e: Throwable) {
        Log.d("droidTest", "e 2 :: " + e.message)
        adapter.setProgressDialogHide()
    }
}
