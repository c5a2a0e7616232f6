/*
 * A mutable request body for account updates: the caller creates one, assigns only the values it
 * wants to change and sends the object as it is.
 */
package com.torbefen.userprofile.model

/**
 * Every field starts null and Gson leaves nulls out, so a request changes only the fields set.
 */
class AccountRequestModel {
    var first_name: String? = null
    var last_name: String? = null
    var sex: String? = null
    /**
     * Nullable Int rather than Int, so an unset age is left out instead of being sent as 0.
     */
    var age: Int? = null
    var origin: String? = null
    var languages: ArrayList<String>? = null
    var interests: ArrayList<String>? = null
    var about: String? = null
    var image: String? = null
    var email: String? = null
    var alternate_email: String? = null
    var fos: String? = null
    var education: String? = null
    var country_code: String? = null
    var whatsapp_contact: Long? = null
    /**
     * The flags are nullable for the same reason: unset means omitted, not false.
     */
    var is_number_verified: Boolean? = null
    var has_used_100kOffer: Boolean? = null
    var meet_fellow_aspirant: Boolean? = null
    var international_user: Boolean? = null
    var access_key: String? = null
    var group_code: String? = null
    var group_logo: String? = null
}
