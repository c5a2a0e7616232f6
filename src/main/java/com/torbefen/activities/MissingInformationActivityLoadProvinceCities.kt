/*
 * Fetches the dropdown data and rebuilds the province list and province-to-cities map from the
 * countries whose name occurs in the account's arrival country, then sets the city list for the
 * province already shown. The collections change only on a 200 code, and every outcome hides the
 * progress dialog.
 */
package com.torbefen.activities

import android.text.TextUtils
import android.widget.TextView

import com.torbefen.R
import com.torbefen.utils.retrofit.ApiService

import retrofit2.HttpException

// load provinces cities
suspend fun MissingInformationActivity.loadProvinceCities(
    apiInterface: ApiService
) {

    try {
        val response = apiInterface.dropdownInfo().await()
        setProgressDialogHide()
        if (response.code == 200) {
            var provinces = response.data.dropdowninfo.countries
            // New collections are assigned here, so a repeated call drops the old entries, and
            // with an empty arrival country both stay empty.
            provincesList = ArrayList()
            citiesMap = HashMap()
            for (nav in provinces) {
                var canadaCountry = nav.country
                if (!TextUtils.isEmpty(accountInfoModel?.data?.arrival_country)) {
                    // only the provinces of the user's arrival country are kept
                    if (accountInfoModel?.data?.arrival_country.toString().trim()
                            .contains(canadaCountry)
                    ) {
                        var navList = nav.provinces
                        for (prov in navList) {
                            provincesList.add(prov.province)
                            // A province name seen twice is listed twice, but the map keeps only
                            // the cities put last.
                            citiesMap.put(prov.province, prov.cities)
                        }
                    }
                }
            }

            // restore the cities of the province already shown on screen
            for ((province, cities) in citiesMap) {
                var shownProvince = findViewById<TextView>(R.id.tv_province).text.toString().trim()
                if (shownProvince.equals(province.trim())) {
                    if (findViewById<TextView>(R.id.tv_province).text.isNotEmpty()) {
                        citiesList = cities

                    }
                    // Only the first match is used, and an empty shown province leaves citiesList
                    // as it was.
                    break
                }
            }

        }
    } catch (e: HttpException) {
        e.printStackTrace()
        setProgressDialogHide()

    } catch (e: Throwable) {
        e.printStackTrace()
        setProgressDialogHide()
    }

}
