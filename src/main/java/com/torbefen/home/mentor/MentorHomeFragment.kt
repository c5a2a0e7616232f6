package com.torbefen.home.mentor

import com.torbefen.home.student.UserDetails

/**
 * Package-level mutable list shared by every caller; it starts empty and lasts for the process
 * lifetime.
 */
var mentorList = ArrayList<UserDetails>()
