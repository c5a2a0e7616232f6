/*
 * Holds a user account record as a status wrapper around one nested profile record.
 * UserAccountInfoModel carries a `code`, a `status` flag and a single Data instance; Data bundles
 * identity, travel, service, subscription, rating and contact details. No property has a default
 * value, so any construction must supply every argument. No methods are declared; behaviour comes
 * only from the data class machinery.
 */
package com.torbefen.userprofile.model

import java.util.ArrayList

/**
 * As a data class, equals, hashCode, toString and copy cover `data`, `code` and `status`. Two
 * wrappers are therefore equal only when their nested Data values are equal too.
 */
data class UserAccountInfoModel(
    val `data`: Data,
    val code: Int,
    val status: Boolean
) {
    /**
     * Properties declared with var, such as bookmarked or the subscription fields, can be changed
     * after construction; because they sit in the primary constructor, changing one also changes
     * equals and hashCode. Nullable types like Boolean? keep null apart from false. Only
     * service_at_countries, service_month and service_year are typed as java.util.ArrayList, so
     * callers can add to them directly.
     */
    data class Data(
        val about: String,
        val age: Int,
        val air_ticket: String,
        val alternate_email: String,
        val arrival_city: String,
        val arrival_country: String,
        val arrival_dt: Long,
        val arrival_province: String,
        val arrival_terminal: String,
        var bookmarked: Boolean,
        val bookmarked_buddies: List<String>,
        val bookmarked_students: List<String>,
        val buddy_availability: List<Any>,
        val city: String,
        val contact: String,
        val country: String,
        val country_code: String,
        val country_id: Int,
        val created: Long,
        val current_city: String,
        val date_of_birth: String,
        val departure_dt: Long,
        val departure_terminal: String,
        val deviceType: String,
        val education: String,
        val email: String,
        val employment: String,
        val first_name: String,
        val flight_number: String,
        val fos: String,
        val hide_profile_from_cotraveler: Boolean,
        val hide_profile_from_mentor: Boolean,
        val home_address: String,
        val home_town: String,
        val image: String,
        val info_exists: Boolean,
        val interests: List<String>,
        val is_active: Boolean,
        val is_contact_verified: Boolean,
        val languages: List<String>,
        val last_name: String,
        val login_type: String,
        val mother_tongue: String,
        val notification: Boolean,
        val origin: String,
        val passport_img: String,
        val percentage: Int,
        val role_type: String,
        val roles: List<String>,
        val services: List<Int>,
        val sex: String,
        val student_availability: List<Any>,
        val travelling_month: String,
        val travelling_year: String,
        val university: String,
        val updated: Long,
        val user_id: String,
        val username: String,
        val visa_img: String,
        val visible: Boolean,
        var service_at_city: String,
        var service_at_country: String,
        var service_at_countries: ArrayList<String>,
        var service_at_province: String,
        var service_offered: String,
        var service_month: ArrayList<String>,
        var service_year: ArrayList<String>,
        var visa_status: String,
        var subscription_active: Boolean,
        var subscription_end_date: Long,
        var subscription_period: Int,
        var free_subscription_used:Boolean,
        var hide_profile: Boolean,
        var average_rating: Float,
        var self_rating: Float,
        val international_user: Boolean?,
        val meet_fellow_aspirant: Boolean?,
        val service_type: String?,
        var can_user_send_message:Boolean?,
        var hourly_charges: String?,
        var video_consultation_link:String?,
        var can_user_make_video_call: Boolean?,
        var whatsapp_contact: Long?,
        var whatsapp_link:String?,
        var has_used_100kOffer:Boolean,
        var is_number_verified:Boolean?,
        var group_code: String?,
        var group_logo:String?,
        var location_city:String?,
        var location_state:String?,
        var location_country:String?
    )
}
