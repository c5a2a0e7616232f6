/*
 * Describes one ad whose fields all allow null: text details, a Long created value and image
 * strings.
 */
package com.torbefen.utils

import java.util.ArrayList

data class SingleAdsDetail(
    val type: String?,
    val place: String?,
    val url: String?,
    val title: String?,
    val description: String?,
    val created: Long?,
    val add_id: String?,
    val images: ArrayList<String>?
)
