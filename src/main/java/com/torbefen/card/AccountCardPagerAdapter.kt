/*
 * Card adapter for a single account's profile. It gives the base adapter only the account model,
 * and its reportUser override sends that account's username and full name with the given reason.
 */
package com.torbefen.card

import com.torbefen.home.ReportUserRequestModel
import com.torbefen.userprofile.model.UserAccountInfoModel

class AccountCardPagerAdapter(
    private val activity: CardActivity,
    userAccountInfoModel: UserAccountInfoModel?,
    type: String
) :
    CardListViewPagerAdapter(activity, null, userAccountInfoModel, null, null, type) {

    override fun reportUser(
        position: Int,
        reason: String,
        userAccountInfoModel: UserAccountInfoModel?
    ) {
        val username = userAccountInfoModel?.data?.username ?: ""
        // Missing name parts become empty strings, so a model with no names yields a single space.
        val userFullName = (userAccountInfoModel?.data?.first_name
            ?: "") + " " + (userAccountInfoModel?.data?.last_name ?: "")
        activity.reportUser(ReportUserRequestModel(username, userFullName, reason))
    }

}
