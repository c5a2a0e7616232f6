/*
 * A labelled value with a mutable selection flag and a country id.
 */
package com.torbefen.userprofile.model

data class Data(val label: String, val value: String, var checkStatus: Boolean = false, val country_id: Int)
