/*
 * Loads the sample users, stops the progress dialog and the swipe-to-refresh spinner, and on code
 * 200 passes the three lists (local mentors, service experts, fellow aspirants) to the fragment's
 * adapter. Failures reset the same indicators and print the stack trace.
 */
package com.torbefen.home.student

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torbefen.R
import com.torbefen.utils.retrofit.ApiService

suspend fun getSampleUsersApi(apiService: ApiService, fragment: HomeFragment){
    try {
        val sampleUsersResponse = apiService.getSampleUsers().await()
        fragment.setProgressDialogHide()
        // When the fragment has no view, the safe calls skip the spinner reset.
        if (fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing == true){
            fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
        }
        // A non-200 code leaves the adapter's current data unchanged.
        if (sampleUsersResponse.code == 200){
            fragment.setDataToAdapter(sampleUsersResponse.data.local_mentors, sampleUsersResponse.data.service_experts, sampleUsersResponse.data.fellow_aspirants)
        }
    } catch (e: Throwable){
        e.printStackTrace()
        // The spinner is reset here too, so a failed refresh does not leave it spinning.
        if (fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing == true){
            fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
        }
        fragment.setProgressDialogHide()
    }
}
