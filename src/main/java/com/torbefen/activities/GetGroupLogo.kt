/*
 * Fetches the logo for a group code as a raw JSON body, reads message.group_logo, stores it in
 * shared preferences and then calls setGroupLogo.
 */
package com.torbefen.activities

import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import org.json.JSONObject

suspend fun HomeActivity.getGroupLogo(
    service: ApiService,
    groupCode : String
) {
    try {
        val model = service.getGroupLogo(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            groupCode
        ).await()

        val jsonObj = model.string()
        val dataObj = JSONObject(jsonObj)
        val message = dataObj.getJSONObject("message")
        val groupLogo = message.getString("group_logo")
        SharedPrefsUtils.setStringPreference(AppConstants.GROUP_LOGO,groupLogo)
        setGroupLogo()
    } catch (e: Throwable) {
        e.printStackTrace()
        // setGroupLogo still runs after any failure, such as a missing message or group_logo key;
        // the stored preference then keeps its earlier value.
        setGroupLogo()
    }
}
