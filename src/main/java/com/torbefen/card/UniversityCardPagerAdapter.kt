/*
 * Adapter for university cards that passes the base adapter only the university list, which may be
 * null, and leaves reportUser empty.
 */
package com.torbefen.card

import com.torbefen.home.student.Universities
import com.torbefen.userprofile.model.UserAccountInfoModel

class UniversityCardPagerAdapter(
    private val activity: CardActivity,
    universitiesArrayList: ArrayList<Universities>?,
    type: String
) :
    CardListViewPagerAdapter(activity, null, null, null, universitiesArrayList, type) {

    override fun reportUser(
        position: Int,
        reason: String,
        userAccountInfoModel: UserAccountInfoModel?
    ) {
    }
}
