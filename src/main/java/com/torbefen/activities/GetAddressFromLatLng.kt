/*
 * Wraps a latitude and longitude in a request model, sends it with the stored token to the address
 * lookup and waits for the reply. It then hides the progress dialog. Any thrown error also ends
 * with the dialog hidden.
 */
package com.torbefen.activities

import com.torbefen.home.student.AddressRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun HomeActivity.getAddressFromLatLng(
    lat : Double,
    lng : Double,
    service: ApiService
) {
    try {
        val model = AddressRequestModel(
            lat, lng
        )
        service.getAddressFromLatLng(
            SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
            model
        ).await()
        setProgressDialogHide()

    } catch (e: HttpException) {
        // The dialog is hidden on failure as well as on success.
        setProgressDialogHide()
    } catch (e: Throwable) {
        setProgressDialogHide()
    }
}
