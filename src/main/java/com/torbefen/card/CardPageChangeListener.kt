/*
 * Page listener for card lists with no paging or guest prompt: every selected page runs the ad
 * hook, and position 7 also opens the app rating dialog.
 */
package com.torbefen.card

import androidx.viewpager.widget.ViewPager
import com.torbefen.utils.UtilFunctions

class CardPageChangeListener(private val activity: CardActivity) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        if (position == 7) {
            UtilFunctions.appRatingDialog(activity)
        }
        activity.showAds(position)
    }
}
