/*
 * Mutable holder of mentor settings: status flags and charges as strings, service places,
 * packages, months and years as lists, plus a link and two boolean permissions. Every field is
 * nullable and starts as null, so readers must handle unset values.
 */
package com.torbefen.userprofile.model

class MentorRequestModel {
    var is_bank_added: String? = null
    var is_docs_uploaded: String? = null
    var is_verified: String? = null
    var is_package_selected: String? = null
    var service_offered: String? = null
    var service_at_province: String? = null
    var service_at_city: String? = null
    var service_at_country: String? = null
    var service_at_countries : ArrayList<String> ? = null
    var hourly_charges: String? = null
    var service_for_origins : List<String>? = null
    var package_id :ArrayList<String> ? = null
    var service_month :ArrayList<String> ? = null
    var service_year :ArrayList<String> ? = null
    var video_consultation_link :String ? = null
    var can_user_send_message :Boolean ? = null
    var can_user_make_video_call :Boolean ? = null
}
