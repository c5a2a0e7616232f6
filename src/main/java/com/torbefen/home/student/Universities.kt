package com.torbefen.home.student

/**
 * One university card: test score requirements, type, scholarship, logo and website.
 */
data class Universities(
    val university: String?,
    val city: String?,
    val gre: String?,
    val gmat: String?,
    val ielts: String?,
    val toefl: String?,
    val pte: String?,
    val university_type: String?,
    val scholarship: String?,
    val logo: String?,
    val website: String?
)
