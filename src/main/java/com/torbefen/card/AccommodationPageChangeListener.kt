/*
 * Watches the accommodation card pager. It asks guests to log in when they drag at the last card,
 * and it requests more accommodations when a signed-in user gets near the end. All state is shared
 * through CardActivity: lastPossition links scroll callbacks, isShownDialog limits the popup to
 * once per drag, and isLoading blocks overlapping page requests.
 */
package com.torbefen.card

import androidx.viewpager.widget.ViewPager
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions

class AccommodationPageChangeListener(private val activity: CardActivity) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
        // Idle marks the end of a gesture, so clearing the flag here lets the next drag on the
        // last card show the login popup again.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            activity.isShownDialog = false
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

        if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
            // The same index in two scroll callbacks in a row, at the last card, means the guest
            // is pulling past the end; with 6 accommodations that is position 5.
            if (activity.lastPossition == position && position == ((CardActivity.accommodationList?.size
                    ?: 0) - 1)
            ) {
                if (!activity.isShownDialog) {
                    FirebaseUtils.showLoginPopup(activity)
                    activity.isShownDialog = true
                }
            }
        }
        activity.lastPossition = position
    }

    override fun onPageSelected(position: Int) {

        if (!SharedPrefsUtils.getBooleanPreference(
                AppConstants.GuestUserAndTerm.GUESTUSER,
                false
            )
        ) {
            // No pages are requested for the bookmark type or while the bookmarked accommodation
            // filter is on.
            if (!activity.type.equals(
                    AppConstants.BOOKMARK,
                    true
                ) && !FirebaseUtils.isBookmarkedFilterAccommodation
            ) {
                if (!activity.isLoading) {

                    // Load the next page once the user is within the last 5 cards
                    if ((CardActivity.accommodationList?.size
                            ?: 0) >= 10 && (CardActivity.accommodationList?.size ?: 0) - 5 <= position
                    ) {

                        activity.isLoading = true
                        FirebaseUtils.setAnalytics(
                            activity,
                            AppConstants.FirEventName.cardScrollAcco,
                            AppConstants.FirEventScreen.card
                        )
                        // The current list size goes to getAccommodationList, and isLoading stays
                        // true so later selections send no second request.
                        CardActivity.accommodationList?.size?.let { activity.getAccommodationList(it) }
                    }
                }
            }
        }

        if (position == 7) {
            UtilFunctions.appRatingDialog(activity)
        }
        activity.showAds(position)

        activity.loadMoreProfilePopup(position)
    }
}
