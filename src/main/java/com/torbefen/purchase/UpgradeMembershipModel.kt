/*
 * Holds subscription purchase details as nullable fields, all null until assigned.
 */
package com.torbefen.purchase

class UpgradeMembershipModel {
    var subscription_currency: String? = null
    var device_type: String? = null
    var subscription_period: Int? = null
    var subscription_amount: Float? = null
    var free_subscription_used: Boolean? = null
}
