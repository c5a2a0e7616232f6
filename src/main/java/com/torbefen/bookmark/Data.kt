/*
 * Holds the response's user groups: three bookmarked groups and two follower groups, each of which
 * may be null.
 */
package com.torbefen.bookmark

import com.torbefen.home.student.UserDetails

data class Data(
    val students: ArrayList<UserDetails>?,
    val local_mentors: ArrayList<UserDetails>?,
    val service_experts: ArrayList<UserDetails>?,
    val follower_students: ArrayList<UserDetails>?,
    val follower_mentors: ArrayList<UserDetails>?
)
