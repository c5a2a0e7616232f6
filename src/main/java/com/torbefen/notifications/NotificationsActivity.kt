/*
 * Shows the user's notifications in a list that is fetched once, when the screen is created.
 * onCreate inflates the layout and calls init. init starts the fetch, sets the back and
 * empty-state icons, and wires the back button. The fetch runs in a coroutine on this activity's
 * main-thread scope, and a progress dialog stays up until a response or an error arrives. A tap on
 * a row comes back from the adapter as a post id or a user id, which opens the matching screen.
 */
package com.torbefen.notifications

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.activity_notifications.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import retrofit2.HttpException

class NotificationsActivity: BaseActivity() {

    /**
     * This scope is tied to the activity's lifetime. It is cancelled in onDestroy, so a fetch that
     * finishes after the screen closes never touches its views.
     */
    private val scope = MainScope()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        init()
    }

    private fun init() {
        getNotifications()
        setVectorIcon()
        iv_back.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setVectorIcon() {
        iv_back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        iv_no_post.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_no_posts))
    }

    private fun getNotifications() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        scope.launch(Dispatchers.Main) {
            try {
                val response = apiService.getNotifications(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
                // The dialog is hidden first, and each catch branch hides it too, so it is
                // dismissed on every outcome except cancellation.
                setProgressDialogHide()
                // The list is shown only when the call succeeds and returns at least one record.
                // Otherwise neither view's visibility is changed here.
                if (response.status && response.message != null && response.message.size > 0 ) {
                    rv_notifications.visibility = View.VISIBLE
                    ll_no_data.visibility = View.GONE
                    rv_notifications.adapter = NotificationsAdapter(this@NotificationsActivity, response.message)
                    { postId: String?,likedByUserId: String? ->
                        if (postId != null) {
                            UtilFunctions.getPostDetails(this@NotificationsActivity, postId)
                        } else if (likedByUserId != null) {
                            UtilFunctions.getOtherUserAccountInfoAndOpenCard(this@NotificationsActivity, likedByUserId)
                        }
                    }
                }

            } catch (e: HttpException) {
                e.printStackTrace()
                setProgressDialogHide()
                Log.d("droidTest", "e 1 :: " + e.message())
            } catch (e: CancellationException) {
                // This is rethrown so that cancelling the scope in onDestroy ends the coroutine.
                // It must come before the Throwable catch, or the cancellation would be logged as
                // an ordinary error.
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                setProgressDialogHide()
                Log.d("droidTest", "e 2 :: " + e.message)
            }
        }
    }
}
