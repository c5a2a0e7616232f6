/*
 * Sends a user rating with the stored auth token and shows the server's reply message as a long
 * toast. HTTP and other failures are only printed, while coroutine cancellation is rethrown so the
 * calling scope still stops.
 */
package com.torbefen.utils

import android.content.Context
import android.widget.Toast

import com.torbefen.purchase.UserRatingRequest
import com.torbefen.utils.retrofit.ApiService

import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

suspend fun updateUserRating(service: ApiService, request: UserRatingRequest, context: Context?){
    var call = service.updateUserRating(
        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
        request
    )
    try {
        val response = call.await()
        Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()

    } catch (throwable: HttpException) {
        throwable.printStackTrace()
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        throwable.printStackTrace()
    }
}
