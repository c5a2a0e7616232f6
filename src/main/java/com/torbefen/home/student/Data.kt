/*
 * Groups three lists of UserDetails under fellow_aspirants, local_mentors and service_experts.
 */
package com.torbefen.home.student

data class Data(
	val fellow_aspirants: ArrayList<UserDetails>,
	val local_mentors: ArrayList<UserDetails>,
	val service_experts: ArrayList<UserDetails>
)
