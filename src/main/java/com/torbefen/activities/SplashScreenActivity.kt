/*
 * Shows the logo, starts an FCM token fetch and an account-info request in the background, then
 * picks the next screen. When the launch intent carries a notification sender ID and the user is
 * logged in, it goes straight to ChattingActivity. Otherwise a background thread waits three
 * seconds and routes to login, intro, onboarding or home based on stored preferences, forwarding
 * any post ID and then opening any browser URL extra. onDestroy interrupts that thread so a closed
 * splash launches nothing. The routing thread reads account info through
 * getUserPreferenceAccountInfo, so whether this launch's account request lands first depends on
 * timing.
 */
package com.torbefen.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.fcm.FCMTokenUpdate
import com.torbefen.fcm.TokenUpdatePresenter
import com.torbefen.firebasechat.ChattingActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.intro.IntroScreensActivity
import com.torbefen.loginsignup.LoginSignupActivity
import com.torbefen.onboarding.OnboardingActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.torbefen.utils.retrofit.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashScreenActivity : BaseActivity(), FCMTokenUpdate {
    /**
     * Assigned only inside the FCM token callback, and only for a logged-in user with a non-null
     * token; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var tokenUpdatePresenter: TokenUpdatePresenter

    val TAG = "SplashScreenActivity"

    /**
     * Kept so onDestroy can interrupt the delay thread started in startActivities.
     */
    private var splashThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Firebase must be initialised before fetchFCMToken calls FirebaseMessaging.getInstance().
        FirebaseApp.initializeApp(this)
        supportActionBar?.hide()
        setVectorIcon()
        fetchFCMToken()
        UtilFunctions.getBasicKeys()
        startActivities()
        // Still runs when startActivities has already called finish() on the notification path,
        // because finish() does not stop the rest of onCreate.
        getUserAccountInfo()
    }

    private fun setVectorIcon() {
        val acIvLogo = findViewById<AppCompatImageView>(R.id.iv_logo)
        acIvLogo.setImageDrawable(
            ContextCompat.getDrawable(
                this, R.drawable.logo
            )
        )
    }

    fun startActivities() {
        FirebaseUtils.needToRefreshGroupLogo = true

        // The notification shortcut needs both the sender ID extra and a logged-in user; a
        // logged-out user falls through to the normal delayed routing.
        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle != null && bundle.containsKey(FirebaseUtils.Fir_senderID) && SharedPrefsUtils.getBooleanPreference(
                    AppConstants.ISLOGGEDIN,
                    false
                )
            ) {
                val i = Intent(this@SplashScreenActivity, ChattingActivity::class.java)
                i.putExtra(FirebaseUtils.Fir_fromNotification, true)
                // The extra is passed on as a string, so a key present with a null value arrives
                // as the text "null".
                i.putExtra(
                    FirebaseUtils.Fir_senderID,
                    java.lang.String.valueOf(if (getIntent() != null) getIntent().extras?.get(FirebaseUtils.Fir_senderID) else null)
                )
                startActivity(i)
                finish()
                // Returning here keeps the delay thread from ever being created, so only one
                // navigation happens.
                return
            }
        }

        val th: Thread = object : Thread() {
            override fun run() {
                try {
                    // An interrupt from onDestroy during this sleep throws InterruptedException,
                    // which skips all navigation below.
                    sleep(3000L)
                    // Covers the case where the activity started finishing or was destroyed
                    // without the interrupt landing during the sleep.
                    if (isFinishing || isDestroyed) return

                    var intent: Intent
                    if (!SharedPrefsUtils.getBooleanPreference(AppConstants.ISLOGGEDIN, false)) {
                        FirebaseUtils.needGuestUser = true
                        if (SharedPrefsUtils.getBooleanPreference(AppConstants.INTRO_SCREENS_VIEWED, false)) {
                            // Intent to Login activity
                            intent = Intent(this@SplashScreenActivity, LoginSignupActivity::class.java)
                        } else {
                            // The flag is set before the intro opens, so the intro is shown once
                            // and every later logged-out launch goes to LoginSignupActivity.
                            SharedPrefsUtils.setBooleanPreference(AppConstants.INTRO_SCREENS_VIEWED, true)

                            // Intent to Intro screen
                            intent = Intent(this@SplashScreenActivity, IntroScreensActivity::class.java)
                        }
                    } else {
                        // Check if user account has been setup
                         if(getUserPreferenceAccountInfo()?.data?.info_exists != null  && getUserPreferenceAccountInfo()?.data?.info_exists == true){
                            // Intent to Home activity
                            intent = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                        }else{
                            // Reached when info_exists is null or false, including when no account
                            // info has been stored yet.
                            intent = Intent(this@SplashScreenActivity, OnboardingActivity::class.java)
                        }

                    }
                    // The post ID is copied onto whichever screen was chosen above, whether login,
                    // intro, onboarding or home.
                    if (getIntent().extras != null) {
                        val bundle = getIntent().extras
                        if (bundle != null && bundle.containsKey(FirebaseUtils.PostId)) {
                            intent.putExtra(
                                FirebaseUtils.PostId,
                                java.lang.String.valueOf(if (getIntent() != null) getIntent().extras?.get(FirebaseUtils.PostId) else null)
                            )
                        }
                    }
                    startActivity(intent)
                    // Called after the chosen screen starts, so the browser view opens on top of
                    // it.
                    checkBrowserURL()
                    finish()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        th.start()
        splashThread = th
    }

    override fun onDestroy() {
        splashThread?.interrupt()
        splashThread = null
        super.onDestroy()
    }

    /**
     * Runs on the splash thread; a device with no app able to handle the URL is silently skipped.
     */
    private fun checkBrowserURL() {
        val intent = getIntent()
        if (intent != null) {
            val extras = intent.extras
            if (extras != null && extras.containsKey(FirebaseUtils.BrowserURL)) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(extras.getString(FirebaseUtils.BrowserURL))
                        )
                    )
                } catch (ignored: ActivityNotFoundException) {
                }
            }
        }
    }


    private fun fetchFCMToken() {
        // The listener runs asynchronously; a failed token task is dropped with no retry.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log
            Log.d(TAG, "FCM token $token")

            // update token with api
            if (SharedPrefsUtils.getBooleanPreference(AppConstants.ISLOGGEDIN, false)) {
                // A new presenter is created for each callback with this activity as listener, and
                // its result only reaches the two log methods below.
                token?.let {
                    tokenUpdatePresenter = TokenUpdatePresenter(this)
                    tokenUpdatePresenter.updateFcmNotification(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), this, it
                    )
                }
            }
        }
    }

    override fun onTokenUpdated() {
        Log.d(TAG, "Token updated")
    }

    override fun onTokenUpdateFailed(code: Int) {
        Log.d(TAG, "Token update failed due $code")
    }

    private fun getUserAccountInfo() {
        if (SharedPrefsUtils.getBooleanPreference(AppConstants.ISLOGGEDIN, false)) {
            val apiClient: ApiService = ApiHandler.getApiService()
            // Runs on the main dispatcher while await() suspends; any thrown error is swallowed,
            // and only a 200 response is saved.
            GlobalScope.launch(Dispatchers.Main) {
                val call = apiClient.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                try {
                    val response = call.await()
                    setProgressDialogHide()
                    if (response.code == 200) {
                        saveToUserPreferenceAccountInfo(response)
                    }
                } catch (error: Throwable) {
                }
            }
        }
    }


}
