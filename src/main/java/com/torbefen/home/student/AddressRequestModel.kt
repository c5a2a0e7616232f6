/*
 * Holds a latitude and longitude as two doubles.
 */
package com.torbefen.home.student

data class AddressRequestModel(
		val lat: Double,
		val long: Double
)
