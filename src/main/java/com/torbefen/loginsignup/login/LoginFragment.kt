package com.torbefen.loginsignup.login

import com.google.gson.Gson
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils

/**
 * Each field goes under its own key for direct reads. The full response is also stored as JSON
 * under LOGIN_RESPONSE, so it can be rebuilt with Gson.
 */
private fun saveToUserPreference(data : Data) {
    SharedPrefsUtils.setStringPreference(AppConstants.FIRSTNAME,data.user.first_name)
    SharedPrefsUtils.setStringPreference(AppConstants.LASTNAME,data.user.last_name)
    SharedPrefsUtils.setStringPreference(AppConstants.EMAIL,data.user.email)
    SharedPrefsUtils.setStringPreference(AppConstants.TOKEN,data.access_token)
    SharedPrefsUtils.setStringPreference(AppConstants.USERID,data.user.user_id)
    SharedPrefsUtils.setStringPreference(AppConstants.USERTYPE,data.user.login_as)
    val dataString = Gson().toJson(data)
    SharedPrefsUtils.setStringPreference(AppConstants.LOGIN_RESPONSE,dataString)
}
