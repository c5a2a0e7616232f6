/*
 * Carries the location, service, filter and paging values for the mentor home list call;
 * MentorHomeFragment fills it from the account data and FirebaseUtils filters and sends it with
 * the token. offset and count start at 0 until set.
 */
package com.torbefen.home.mentor

class MentorHomeListRequest {
	var service_at_province: String? = null
	var service_at_city: String? = null
	var service_at_country: String? = null
	var service_at_countries: ArrayList<String>? = null
	var service_offered: String? = null
	var buddy_type: String? = null
	var offset: Int = 0
	var count: Int = 0
	var sex: String? = null
	var age: String? = null
	var origin: String? = null
	var languages: String? = null
	var first_name: String? = null
	var last_name: String? = null
	var group_code: String? = null
	/**
	 * The text leaves out the paging values, buddy_type, group_code and the countries list.
	 */
	override fun toString(): String {
		return "ClassPojo [service_at_province = $service_at_province, service_at_city = $service_at_city, service_at_country = $service_at_country, service_offered = $service_offered], sex = $sex, age = $age, origin = $origin, languages = $languages, first_name = $first_name, last_name = $last_name"
	}
}
