/*
 * A holder for the eight university filter criteria; every property starts as null.
 */
package com.torbefen.home.student

class UniversityFilterRequest {

    var course: String? = null
    var university_type: String? = null
    var scholarship: String? = null
    var gre: String? = null
    var gmat: String? = null
    var ielts: String? = null
    var toefl: String? = null
    var pte: String? = null

}
