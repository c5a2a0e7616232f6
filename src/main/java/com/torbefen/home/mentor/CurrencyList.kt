/*
 * Holds a response with a status flag, a numeric code and a list of country and currency pairs.
 */
package com.torbefen.home.mentor

data class CurrencyList(
	val status: Boolean,
	val code: Int,
	val message: ArrayList<MessageCurrency>
)
