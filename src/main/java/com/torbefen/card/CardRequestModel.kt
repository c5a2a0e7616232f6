/*
 * Data class carrying one integer id for a card request.
 */
package com.torbefen.card

data class CardRequestModel(val id: Int)
