package com.torbefen.accommodation

/**
 * Body of a new or updated listing; acco_id is set only when updating.
 */
class AddAccommodationRequest {
    var acco_id: String? = null
    var title: String? = null
    var rental_type: String? = null
    var property_type: String? = null
    var rent: Double? = null
    var currency: String? = null
    var address: String? = null
    var zip: String? = null
    var nearby_colleges: ArrayList<String>? = null
    var images: ArrayList<String>? = null
    var move_in: String? = null
    var contract_type: String? = null
    var description: String? = null
    var utilities: ArrayList<String>? = null
}
