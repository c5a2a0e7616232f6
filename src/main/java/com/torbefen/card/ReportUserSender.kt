/*
 * Sends a report-user request with the stored token and suspends until it completes. It then hides
 * the activity's progress dialog and shows a long toast with the outcome. The response's status
 * flag picks the success or failure text, whatever its code holds. HTTP errors and any other
 * throwable take the same path: hide the dialog, show the failure toast and print the stack trace.
 */
package com.torbefen.card

import android.widget.Toast
import com.torbefen.R
import com.torbefen.home.ReportUserRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiService
import retrofit2.HttpException

suspend fun sendReportUser(
    service: ApiService,
    reportUserRequestModel: ReportUserRequestModel,
    activity: CardActivity
) {

    // Only the await sits inside the try, so an exception thrown while building the request goes
    // to the caller.
    val reportRequest = service.reportUser(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        reportUserRequestModel)
    try {

        val response = reportRequest.await()
        activity.setProgressDialogHide()

        when (response.code) {
            else -> {
                if (response.status) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.message_success_reporting_user), Toast.LENGTH_LONG).show()
                } else {

                    Toast.makeText(activity.applicationContext, activity.getString(R.string.error_reporting_status_false), Toast.LENGTH_LONG).show()
                }
            }
        }
    } catch (e: HttpException) {
        // Failures hide the dialog and show the reporting error toast.
        activity.setProgressDialogHide()
        Toast.makeText(activity.applicationContext, activity.getString(R.string.error_reporting_status_false), Toast.LENGTH_LONG).show()
        e.printStackTrace()
    } catch (e: Throwable) {
        activity.setProgressDialogHide()
        Toast.makeText(activity.applicationContext, activity.getString(R.string.error_reporting_status_false), Toast.LENGTH_LONG).show()
        e.printStackTrace()
    }
}
