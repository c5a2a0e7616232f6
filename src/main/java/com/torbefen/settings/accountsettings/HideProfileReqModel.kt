/*
 * Request body with two flags hiding the profile from co-travellers and mentors.
 */
package com.torbefen.settings.accountsettings

data class HideProfileReqModel(
    val hide_profile_from_cotraveller: Boolean,
    val hide_profile_from_mentor: Boolean
)
