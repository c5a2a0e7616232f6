/*
 * Adapter for message cards that gives the base adapter only the message list; reportUser is
 * empty, so reporting from these cards sends nothing.
 */
package com.torbefen.card

import com.torbefen.accommodation.Message
import com.torbefen.userprofile.model.UserAccountInfoModel

class MessageCardPagerAdapter(
    private val activity: CardActivity,
    messageArrayList: ArrayList<Message>,
    type: String
) :
    CardListViewPagerAdapter(activity, null, null, messageArrayList, null, type) {

    override fun reportUser(
        position: Int,
        reason: String,
        userAccountInfoModel: UserAccountInfoModel?
    ) {
    }

}
