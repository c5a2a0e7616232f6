/*
 * Watches the user card pager. Guests who drag at the last card get a login popup, and signed-in
 * users near the end trigger a request for the next page. activity.type picks the loader:
 * getMentorHomeList for the student type, getServiceExperts for local buddy and professional
 * mentor, and getFellowAspirants for co-traveller. Any other type loads nothing. lastPossition,
 * isShownDialog and isLoading are shared on CardActivity. Every selection also runs the ads, the
 * load-more-profile popup and, at position 7, the rating dialog.
 */
package com.torbefen.card

import androidx.viewpager.widget.ViewPager
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions

class UserCardPageChangeListener(private val activity: CardActivity) :
    ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

        // Resetting the flag at idle lets each new drag show the popup once.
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
            // is pulling past the end; with 10 users that is position 9.
            if (activity.lastPossition == position && position == ((CardActivity.usersList?.size ?: 0) - 1)) {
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
            // Bookmark lists are never paged.
            if (!activity.type.equals(AppConstants.BOOKMARK,true)) {
                if (!activity.isLoading) {

                    // Load the next page once the user is within the last 5 cards
                    if ((CardActivity.usersList?.size ?: 0) >= 10 && position >= (CardActivity.usersList?.size
                            ?: 0) - 5
                    ) {

                        // isLoading is set before the request so that later selections do not
                        // start a second one.
                        activity.isLoading = true
                        FirebaseUtils.setAnalytics(
                            activity,
                            AppConstants.FirEventName.cardScroll,
                            AppConstants.FirEventScreen.card
                        )

                        // Each loader receives the current list size.
                        if (activity.type == AppConstants.USERTYPE_STUDENT) {
                            CardActivity.usersList?.size?.let { activity.getMentorHomeList(it) }
                        } else if (activity.type == AppConstants.USERTYPE_LOCAL_BUDDY || activity.type == AppConstants.USERTYPE_PROF_MENTOR) {
                            CardActivity.usersList?.size?.let { activity.getServiceExperts(it, activity.type) }
                        } else if (activity.type == AppConstants.USERTYPE_COTRAVELLER) {
                            CardActivity.usersList?.size?.let { activity.getFellowAspirants(it) }
                        }
                    }
                }
            }
        }

        activity.showAds(position)
        activity.loadMoreProfilePopup(position)
        if (position == 7) {
            UtilFunctions.appRatingDialog(activity)
        }
    }
}
