/*
 * Adapter for user cards that hands the user list to the base adapter and reports the user at the
 * chosen position.
 */
package com.torbefen.card

import com.torbefen.home.ReportUserRequestModel
import com.torbefen.home.student.UserDetails
import com.torbefen.userprofile.model.UserAccountInfoModel

class UserCardPagerAdapter(
    private val activity: CardActivity,
    userArrayList: ArrayList<UserDetails>,
    type: String
) :
    CardListViewPagerAdapter(activity, userArrayList, null, null, null, type) {

    override fun reportUser(
        position: Int,
        reason: String,
        userAccountInfoModel: UserAccountInfoModel?
    ) {
        // Reads from the shared CardActivity.usersList, not the constructor list, so position must
        // index that list. Missing fields become empty strings.
        val usersDetails = CardActivity.usersList?.get(position)
        val username = usersDetails?.username ?: ""
        val userFullName =
            (usersDetails?.first_name ?: "") + " " + (usersDetails?.last_name ?: "")
        activity.reportUser(ReportUserRequestModel(username, userFullName, reason))
    }
}
