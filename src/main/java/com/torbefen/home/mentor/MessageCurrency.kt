/*
 * Pairs a country string with a currency string.
 */
package com.torbefen.home.mentor

data class MessageCurrency(
	val country: String,
	val currency: String
)
