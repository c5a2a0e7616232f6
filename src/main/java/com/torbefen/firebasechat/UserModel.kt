package com.torbefen.firebasechat

import com.google.firebase.database.Exclude

/**
 * A user node under Users/<userId>. The field names are the FirebaseUtils.Fir_* keys.
 * lastMessage is filled locally for the chat list and is not stored.
 */
class UserModel {
    var userId: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var profileImg: String? = null
    var status: Int = 0
    var chatUsers: ArrayList<String?>? = null

    @get:Exclude
    @set:Exclude
    var lastMessage: ChatModel? = null
}
