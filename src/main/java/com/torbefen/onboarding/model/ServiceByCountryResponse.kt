/*
 * Wraps a code, a status flag and a list of service entries; each entry's checkStatus is mutable
 * and defaults to false.
 */
package com.torbefen.onboarding.model

data class ServiceByCountryResponse(
    val data: List<Data>,
    val code: Int,
    val status: Boolean
) {
    data class Data(
        val country: List<Int>,
        val offered_by: String,
        val service_id: Int,
        val service_img_url: String,
        val service_name: String,
        val service_type: String,
        var checkStatus: Boolean = false
    )
}
