/*
 * Nests a code and status flag around dropdown data: countries with their provinces and cities,
 * months grouped as lists within lists, and a flat year list. Only the year and month entries
 * carry a mutable checkStatus flag.
 */
package com.torbefen.onboarding.model

import java.util.ArrayList

data class DropDownRespModel(
    val data: Data,
    val code: Int,
    val status: Boolean
) {
    data class Data(val dropdowninfo: Dropdowninfo) {
        data class Dropdowninfo(
            val countries: ArrayList<Country>,
            val months: Months,
            val years: ArrayList<Year>
        ) {
            data class Year(val label: String,val value:String, var checkStatus: Boolean)
            data class Months(
                val years: ArrayList<ArrayList<Years>>
            )

            data class Country(
                val country: String,
                val provinces: ArrayList<Province>
            ) {
                data class Province(
                    val cities: ArrayList<String>,
                    val province: String
                )
            }

            /**
             * Unlike Year, each month entry also keeps its index and the year it belongs to.
             */
            data class Years(val label: String, val value: String, val index: Int,val year:String, var checkStatus: Boolean)
        }
    }
}
