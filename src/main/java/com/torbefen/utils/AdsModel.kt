/*
 * Wraps a status flag, numeric code and nullable list of SingleAdsDetail entries.
 */
package com.torbefen.utils

import java.util.ArrayList

data class AdsModel(
    val status: Boolean,
    val code: Int,
    val message: ArrayList<SingleAdsDetail>?
)
