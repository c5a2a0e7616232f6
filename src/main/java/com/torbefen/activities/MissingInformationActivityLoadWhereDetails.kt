/*
 * Fetches the dropdown data, stores its years and months, and only then requests the provinces and
 * cities.
 */
package com.torbefen.activities

import com.torbefen.utils.retrofit.ApiService

import retrofit2.HttpException

// load years and intake months, then the provinces and cities
suspend fun MissingInformationActivity.loadWhereDetails(
    apiInterface: ApiService
) {

    try {
        val response = apiInterface.dropdownInfo().await()

        setProgressDialogHide()


        if (response.code == 200) {
            yearList = response.data.dropdowninfo.years

            val months = response.data.dropdowninfo.months
            intakeList = months
            // Runs only after a 200 code has set both lists; otherwise neither list changes and
            // this call is skipped.
            callProvinceCityApi()
        }
    } catch (e: HttpException) {
        e.printStackTrace()
        setProgressDialogHide()

    } catch (e: Throwable) {
        e.printStackTrace()
        setProgressDialogHide()
    }

}
