/*
 * Gathers app-wide helpers in a companion object so any screen can call them without an instance:
 * input checks and formatting, dialogs, ad and subscription gating, social-link intents, and
 * avatar and grid-spacing view helpers. Much of the behavior depends on shared state that is read
 * fresh on each call. That state is chiefly the account JSON under ACCOUNT_INFO and the USERTYPE
 * string in SharedPrefsUtils, plus global fields on FirebaseUtils such as the full-screen ad list
 * and its rotation index. Most network helpers resolve the API service on the calling thread, then
 * launch a GlobalScope coroutine on the main dispatcher that passes it to a same-named overload
 * taking that service. Dialog helpers inflate a layout with setView, show the dialog, and only
 * then look up and wire its views. Logging out runs through resetDataAndBackToHome, which wipes
 * stored session keys and restarts at the login screen.
 */
package com.torbefen.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.torbefen.R
import com.torbefen.activities.MissingInformationActivity
import com.torbefen.activities.WebViewActivity
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.loginsignup.LoginSignupActivity
import com.torbefen.purchase.PurchaseActivity
import com.torbefen.purchase.UserRatingRequest
import com.torbefen.userprofile.model.DeleteUser
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Random
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jsoup.helper.StringUtil

/**
 * This class should have global functionality that can be accessed anywhere
 * To make the usage comfortable use static method
 */
class UtilFunctions {
    companion object {
        /**
         * Converts an HTML string into styled text. On API 24 and later it passes
         * FROM_HTML_MODE_LEGACY, which keeps the block spacing of the one-argument call used below
         * API 24, so output matches on both paths.
         */
        @JvmStatic
        fun fromHtml(source: String): Spanned {
            val result: Spanned
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(source)
            }
            return result
        }

        /**
         * Returns false for null or empty input before matching. Otherwise the whole string must
         * match the platform EMAIL_ADDRESS pattern, so an address with trailing spaces fails.
         */
        fun isValid(email: String?): Boolean {
            return if (TextUtils.isEmpty(email)) false else Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * Matches the whole password against one regex of lookaheads. It needs at least one digit,
         * one lowercase and one uppercase ASCII letter, one character from the listed punctuation
         * set, no whitespace anywhere, and at least four characters. For example Ab1# passes,
         * Abcd1 fails for lack of a symbol, and Ab 1# fails on the space. The pattern is compiled
         * again on every call.
         */
        fun isValidPassword(password: String?): Boolean {
            var isValid = true
            val expression = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[#$%&'()*+,-./:;<=>?@^_`{|}~])(?=\\S+\$).{4,}\$"
            val regexPattern = Pattern.compile(expression)
            isValid = regexPattern.matcher(password).matches()
            return isValid
        }

        /**
         * Renders the timestamp relative to the current clock with minute resolution, giving text
         * such as 5 minutes ago. The wording follows the device locale.
         */
        fun getFormatedDateFromTimestamp(timestamp: Long): String {
            val timeAgo = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().timeInMillis,
                    DateUtils.MINUTE_IN_MILLIS)
            return timeAgo.toString()
        }

        /**
         * Shows the forum terms reminder. TERMAGREE_FORUM is written as 1 only when the dismiss
         * button is tapped, so closing the dialog with back leaves it unchanged.
         */
        fun openTermDialogForum(context: Context?) {
            val builder = AlertDialog.Builder(ContextThemeWrapper(
                    context,
                    R.style.CustomDialog
            ))
            builder.setView(R.layout.dialog_term_experts)
            val dialog = builder.create()
            // The no-title feature must be requested before show installs the content. The setView
            // layout's views can be found only after show, which is why the lookups and their
            // non-null assertions follow it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.show()
            dialog.findViewById<ImageView>(R.id.iv_bg)!!
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_gentle_reminder) })
            dialog.findViewById<TextView>(R.id.tv_message_dialog)!!
                .text = context?.resources?.getString(R.string.disclaimer_forum_conditions)
            val btnDismiss = dialog.findViewById<Button>(R.id.btn_dismiss_dialog)!!
            btnDismiss.setOnClickListener {
                SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FORUM, 1)
                dialog.dismiss()
            }
        }

        /**
         * Fetches ad data only for users without an active subscription. Missing account info
         * counts as not subscribed, because a null compared with true is false.
         */
        fun getAdsData() {
            if (getUserPreferenceAccountInfo()?.data?.subscription_active == true) return
            val mService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                getAdsData(mService)
            }
        }

        /**
         * Shows the full-screen ad at FirebaseUtils.currentFullAdPosition, returning early for
         * subscribers or when no ads are loaded. Both closing paths, the image tap and the cancel
         * icon, advance and wrap the shared index, so the next call shows the next ad.
         */
        fun openAdsDialog(context: Context?) {
            if (getUserPreferenceAccountInfo()?.data?.subscription_active == true) return
            if (FirebaseUtils.allAdsDataFullScreen.isNullOrEmpty()) return
            val builder = AlertDialog.Builder(ContextThemeWrapper(
                    context,
                    R.style.CustomDialog
            ))
            builder.setView(R.layout.dialog_ads)
            val dialog = builder.create()
            // Not cancelable, so back press and outside taps do nothing; only the image or the
            // cancel icon closes it.
            dialog.setCancelable(false)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window attributes are copied, widened to MATCH_PARENT in both directions and
            // applied after show, so the transparent dialog fills the screen.
            val wmlp = WindowManager.LayoutParams()
            wmlp.copyFrom(dialog?.window?.attributes)
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog.show()
            dialog!!.window?.setAttributes(wmlp)
            dialog.window?.setAttributes(wmlp)
            // Image and tap handler are set only when the current ad has at least one image.
            // Picasso loads the first image with the app icon as placeholder and error drawable.
            // An IllegalArgumentException from Picasso is swallowed, leaving the image view
            // unfilled.
            if (!FirebaseUtils.allAdsDataFullScreen[FirebaseUtils.currentFullAdPosition].images.isNullOrEmpty()) {
                try {
                    Picasso.get().load(FirebaseUtils.allAdsDataFullScreen[FirebaseUtils.currentFullAdPosition].images?.get(0))
                        .error(R.mipmap.app_icon)
                        .placeholder(R.mipmap.app_icon)
                        .into(dialog.findViewById<ImageView>(R.id.iv_ads_image))
                } catch (ex: IllegalArgumentException) {
                }

                dialog.findViewById<ImageView>(R.id.iv_ads_image)!!.setOnClickListener {
                    dialog.dismiss()
                    // The ad's url goes in as both the web view title and the URL to load.
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra(AppConstants.webViewTitle, FirebaseUtils.allAdsDataFullScreen[FirebaseUtils.currentFullAdPosition].url)
                    intent.putExtra(AppConstants.webViewURL, FirebaseUtils.allAdsDataFullScreen[FirebaseUtils.currentFullAdPosition].url)

                    context?.startActivity(intent)
                    // Wraps the rotation index: with three ads, 0 goes to 1, 1 goes to 2, and 2
                    // goes back to 0.
                    if (FirebaseUtils.currentFullAdPosition < (FirebaseUtils.allAdsDataFullScreen.size - 1))
                      FirebaseUtils.currentFullAdPosition += 1
                    else
                        FirebaseUtils.currentFullAdPosition = 0
                }
            }
            dialog.findViewById<AppCompatImageView>(R.id.iv_cancel_ads)!!.setOnClickListener {
                dialog.dismiss()
                if (FirebaseUtils.currentFullAdPosition < (FirebaseUtils.allAdsDataFullScreen.size - 1))
                  FirebaseUtils.currentFullAdPosition += 1
                else
                    FirebaseUtils.currentFullAdPosition = 0
            }
        }

        // Get screen width in pixel
        fun getScreenWidth(context: Context): Int {
            // Reads metrics of the default display, so the width is in physical pixels for the
            // current orientation.
            val wm = context.getSystemService(Context.WINDOW_SERVICE)  as WindowManager
            val displaymetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(displaymetrics)
            return displaymetrics.widthPixels
        }

        /**
         * Blanks the ten saved SAVESTATE selections by writing empty strings; the keys stay stored
         * with empty values instead of being removed.
         */
        fun clearData() {
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.PROVINCE, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.CITY, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY_ID, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.LANGUAGE, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.GENDER, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.YEAR, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.INTAKE, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.NATIONALITY, "")
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.SERVICE, "")
        }

        /**
         * AWS key and secret are kept as plain string preferences. Their getters fall back to an
         * empty string when nothing is stored.
         */
        fun setAWSKey(awsKey: String){
            SharedPrefsUtils.setStringPreference(AppConstants.AWSKEY, awsKey)
        }
        fun setAWSSecret(awsSecret: String){
            SharedPrefsUtils.setStringPreference(AppConstants.AWSSECRET, awsSecret)
        }

        fun getAWSKey(): String{
            return SharedPrefsUtils.getStringPreference(AppConstants.AWSKEY) ?: ""
        }
        fun getAWSSecret(): String{
            return SharedPrefsUtils.getStringPreference(AppConstants.AWSSECRET) ?: ""
        }
        
        /**
         * Parses the JSON stored under ACCOUNT_INFO with a new Gson on every call, and returns
         * null when that string is blank. Callers that call it several times in one expression, as
         * checkCompleteAccountInfo does, parse the JSON each time.
         */
        fun getUserPreferenceAccountInfo(): UserAccountInfoModel? {
            val gson = Gson()
            return if (!StringUtil.isBlank(SharedPrefsUtils.getStringPreference(AppConstants.ACCOUNT_INFO))) {
                gson.fromJson(SharedPrefsUtils.getStringPreference(AppConstants.ACCOUNT_INFO), UserAccountInfoModel::class.java) }
            else null
        }

        /**
         * Shows the activity's progress dialog before starting the lookup in a main-dispatcher
         * coroutine. A null userId is sent as an empty string.
         */
        fun getOtherUserAccountInfoAndOpenCard(baseActivity: BaseActivity?, userId: String?) {
            baseActivity?.setProgressDialogShow()
            val mService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                getOtherUserAccountInfoAndOpenCard(mService, userId ?: "", baseActivity)
            }
        }

        /**
         * Follows the same pattern as the account lookup: progress dialog first, then the service
         * and post id go to the getPostDetails overload on the main dispatcher.
         */
        fun getPostDetails(baseActivity: BaseActivity?, postId: String) {
            val mService = ApiHandler.getApiService()
            baseActivity?.setProgressDialogShow()
            GlobalScope.launch(Dispatchers.Main) {
                getPostDetails(mService, postId, baseActivity)
            }
        }

        /**
         * Returns a new list of three fixed English visa labels on each call, in this order.
         */
        fun getListofVisaStatus(): ArrayList<String> {
            val list: ArrayList<String> = ArrayList()
            list.add("Not applied")
            list.add("Pending")
            list.add("Approved")
            return list
        }

        /**
         * Builds the localized user-type labels in a fixed order; with a null context the list is
         * empty. getUserTypeToPass maps these same labels back to type constants, so the two must
         * stay in step.
         */
        fun getUserTypes(context: Context?): ArrayList<String> {
            val list: ArrayList<String> = ArrayList()
            context?.resources?.getString(R.string.student_only)?.let { list.add(it) }
            context?.resources?.getString(R.string.permanent_resident)?.let { list.add(it) }
            context?.resources?.getString(R.string.worker)?.let { list.add(it) }
            return list
        }

        /**
         * Maps a stored role code to its localized label, comparing case-insensitively so codes
         * that differ only in case match. A null or unknown role, or a null context, yields an
         * empty string.
         */
        fun getRoleType(roleType: String?, _context: Context?): String{
            var role = ""
            if (roleType.equals(AppConstants.USERTYPE_STUDENT, true)) {
                role = _context?.resources?.getString(R.string.student) ?: ""
            }
            else if (roleType.equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)) {
                role = _context?.resources?.getString(R.string.local_mentor) ?: ""
            }
            else if (roleType.equals(AppConstants.USERTYPE_PROF_MENTOR, true)) {
                role = _context?.resources?.getString(R.string.service_expert) ?: ""
            }
            else if (roleType.equals(AppConstants.USERTYPE_ADMIN, true)) {
                role = _context?.resources?.getString(R.string.admin) ?: ""
            }
            else if (roleType.equals(AppConstants.USERTYPE_PERMANENT_RESIDENT, true)) {
                role = _context?.resources?.getString(R.string.permanent_resident) ?: ""
            }
            else if (roleType.equals(AppConstants.USERTYPE_WORKER, true)) {
                role = _context?.resources?.getString(R.string.worker) ?: ""
            }
            return role
        }

        /**
         * Picks an icon by exact, case-sensitive match against the UTILITIESLIST constants. Any
         * other name returns null, so callers must handle a missing icon.
         */
        fun getUtilitiesDrawable(context: Context, utility: String): Drawable? {
            return when (utility) {
                AppConstants.UTILITIESLIST.ELECTRICITY_BILL -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_light)
                }
                AppConstants.UTILITIESLIST.HEATER -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_heater)
                }
                AppConstants.UTILITIESLIST.WATER -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_water)
                }
                AppConstants.UTILITIESLIST.WIFI -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_wifi)
                }
                AppConstants.UTILITIESLIST.PARKING -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_parking)
                }
                AppConstants.UTILITIESLIST.CABLE_TV -> {
                    ContextCompat.getDrawable(context, R.drawable.ic_tv)
                }
                else -> null
            }
        }

        /**
         * Formats with at most two decimals and no trailing zeros: 4.0 gives 4, 12.5 gives 12.5,
         * and 3.456 gives 3.46. The default locale's symbols apply, so the separator may be a
         * comma.
         */
        fun getFormatedPrice(price: Double): String{
            return DecimalFormat("#.##").format(price)
        }

        /**
         * Returns true when the account is complete. Otherwise it opens MissingInformationActivity
         * and returns false, so callers should stop their action on false.
         */
        fun checkCompleteAccountInformation(context: Context?): Boolean {
            return if (checkCompleteAccountInfo()) true
            else {
                val intent = Intent(context, MissingInformationActivity::class.java)
                context?.startActivity(intent)
                false
            }
        }

        /**
         * Checks in order. A user who is not logged in passes, and so does a user who is not a
         * student, permanent resident or worker. Otherwise the stored account fails if email,
         * origin, sex, languages or visa status is empty, if age is missing or not positive, or if
         * a student lacks a university. When no account JSON is stored at all, the check passes.
         */
        fun checkCompleteAccountInfo(): Boolean {
            if (!SharedPrefsUtils.getBooleanPreference(AppConstants.ISLOGGEDIN, false)){
                return true
            }
            else if (!isUserTypeStudentPermanentAndWorker()){
                return true
            }
            else if (getUserPreferenceAccountInfo() != null &&
                    ( getUserPreferenceAccountInfo()?.data?.email.isNullOrEmpty() ||
                            getUserPreferenceAccountInfo()?.data?.origin.isNullOrEmpty() ||
                            getUserPreferenceAccountInfo()?.data?.sex.isNullOrEmpty()
                            || (getUserPreferenceAccountInfo()?.data?.age ?: 0) <= 0
                            || getUserPreferenceAccountInfo()?.data?.languages.isNullOrEmpty()
                            || getUserPreferenceAccountInfo()?.data?.visa_status.isNullOrEmpty()
                            || (isUserStudent() && getUserPreferenceAccountInfo()?.data?.university.isNullOrEmpty()))){
                return false
            }

           return true
        }

        /**
         * Requests the basic keys by handing the service to the getBasicKeys overload in a
         * main-dispatcher coroutine.
         */
        fun getBasicKeys(){
            val mService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                getBasicKeys(mService)
            }
        }

        /**
         * Asks for confirmation with a framework AlertDialog. Only the yes button sends the delete
         * request, built from the stored username (or an empty string) and the stored token. The
         * await runs inside the try, so network failures reach the catch.
         */
        fun deleteUser(context: Context?) {
            val builder = android.app.AlertDialog.Builder(context)

            builder.setMessage(R.string.are_you_sure_reset_account)

            builder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val mService = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                    val body = DeleteUser(
                        getUserPreferenceAccountInfo()?.data?.username ?: ""
                    )
                    val response = mService.deleteUser(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), body)
                    try {
                        val apiResponse = response.await()
                        // Success needs both HTTP code 200 and a true status. Any other reply
                        // shows the server message, and exceptions are printed and shown to the
                        // user.
                        if(apiResponse.code == 200 && apiResponse.status){
                            // context must be a non-null Activity here, because
                            // resetDataAndBackToHome casts it.
                            resetDataAndBackToHome(context)
                        }else{
                            Toast.makeText(context, apiResponse.message, Toast.LENGTH_LONG).show()
                        }

                    } catch (e: Throwable) {
                        e.printStackTrace()
                        context?.let {
                            Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            val dialog: android.app.AlertDialog = builder.create()
            dialog.show()
        }

        /**
         * Logs the user out locally and restarts at the login screen; context must be an Activity,
         * because it is cast to call finish. Notifications, preferences and FirebaseUtils global
         * data are cleared at once. The topic unsubscribe, status change and currentUser reset run
         * 600 ms later on the calling thread's looper, after the activity has been finished.
         */
        fun resetDataAndBackToHome(context: Context?) {
            Handler().postDelayed({
                FirebaseUtils.currentUser?.let {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(it.userId)
                    FirebaseUtils.changeUserStatus(0)
                    FirebaseUtils.currentUser = null
                }
            }, 600)

            // Notifications are cancelled through the application context held by FacebookSdk, so
            // that SDK must be initialized before this runs.
            val nMgr = FacebookSdk.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancelAll()
            // Session keys are overwritten with false, empty or 0 rather than removed. ISLOGGEDIN
            // false makes checkCompleteAccountInfo pass, and the blank ACCOUNT_INFO makes
            // getUserPreferenceAccountInfo return null.
            SharedPrefsUtils.setBooleanPreference(AppConstants.ISLOGGEDIN, false)
            SharedPrefsUtils.setBooleanPreference(AppConstants.ONBOARDING_DONE, false)
            SharedPrefsUtils.setStringPreference(AppConstants.ACCOUNT_INFO, "")
            SharedPrefsUtils.setStringPreference(AppConstants.FIRSTNAME, "")
            SharedPrefsUtils.setStringPreference(AppConstants.LASTNAME, "")
            SharedPrefsUtils.setStringPreference(AppConstants.EMAIL, "")
            SharedPrefsUtils.setStringPreference(AppConstants.TOKEN, "")
            SharedPrefsUtils.setStringPreference(AppConstants.USERID, "")
            SharedPrefsUtils.setStringPreference(AppConstants.USERTYPE, "")
            SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE, 0)
            FirebaseUtils.resetGlobalData()
            clearData()
            val intent = Intent(context, LoginSignupActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the existing task, so the login screen becomes its
            // only activity and back cannot return to a signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            (context as Activity).finish()
            context.startActivity(intent)
        }

        /**
         * Packs the option clicked, the selected items, the multiselect flag and the source flag
         * into a new Bundle under AppConstants keys.
         */
        fun getFragmentBundles(optionClicked: String, selectedItem: String, multiselection: Boolean, fromActivity: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putString(AppConstants.OPTION_CLICKED, optionClicked)
            bundle.putBoolean(AppConstants.FROMACTIVITY, fromActivity)
            bundle.putString(AppConstants.SELECTED_ITEMS, selectedItem)
            bundle.putBoolean(AppConstants.MULTISELECT_ALLOWED, multiselection)
            return bundle
        }

        /**
         * Shows the rating prompt unless the user chose not to be reminded, and only when at least
         * two whole days have passed since LASTUPDATEDTIME. Integer division means 47 hours gives
         * 1 day and no dialog, while 48 hours gives 2. With no stored time the default 0 makes the
         * gap huge, so the first call shows it.
         */
        fun appRatingDialog(context: Context?) {
            val nowDateInMilli = System.currentTimeMillis()
            val timeInMilliseconds = nowDateInMilli - SharedPrefsUtils.getLongPreference(AppConstants.LASTUPDATEDTIME, 0)
            val millisPerDay = (24 * 60 * 60 * 1000).toLong()
            val timeInDay = timeInMilliseconds / millisPerDay
            if (!SharedPrefsUtils.getBooleanPreference(AppConstants.ISDONOTREMIND, false) && timeInDay >= 2) {
                val builder = AlertDialog.Builder(ContextThemeWrapper(
                    context,
                    R.style.CustomDialog
                ))
                builder.setView(R.layout.dialog_rating)
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
                // Remind later and rate now both restart the two-day wait by storing the current
                // time. Do not remind sets ISDONOTREMIND, which blocks the dialog from then on.
                val btnDismiss = dialog.findViewById<Button>(R.id.tv_remind_later)!!
                btnDismiss.setOnClickListener {
                    dialog.dismiss()
                    SharedPrefsUtils.setLongPreference(AppConstants.LASTUPDATEDTIME, System.currentTimeMillis())
                }
                dialog.findViewById<TextView>(R.id.tv_dont_remind)!!.setOnClickListener {
                    dialog.dismiss()
                    SharedPrefsUtils.setBooleanPreference(AppConstants.ISDONOTREMIND, true)
                }
                dialog.findViewById<Button>(R.id.tv_rate_now)!!.setOnClickListener {
                    dialog.dismiss()
                    SharedPrefsUtils.setLongPreference(AppConstants.LASTUPDATEDTIME, System.currentTimeMillis())
                    var url = ""
                    // If the Play Store package is installed, the market scheme is used. Otherwise
                    // getPackageInfo throws NameNotFoundException and the https store page opens.
                    // Either way the app's own package name is appended.
                    try {
                        context?.packageManager?.getPackageInfo("com.android.vending", 0)
                        url = "market://details?id="
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        url = "https://play.google.com/store/apps/details?id="
                    }
                    context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url + context.packageName)))
                }
            }

        }

        /**
         * Returns a loading interstitial only when the user is not premium or has
         * subscription_period 1, and FirebaseUtils.isNeedToShowAds is exactly Y; otherwise it
         * returns null. isPremiumUser gets needToOpenPurchase false, so this check opens no
         * purchase screen. The ad is returned right after loadAd, so it may not have finished
         * loading.
         */
        fun setupInterstitialAd(activity: Activity): InterstitialAd? {
            if (!isPremiumUser(activity, false, true) || getUserPreferenceAccountInfo()?.data?.subscription_period == 1) {
                if (FirebaseUtils.isNeedToShowAds == "Y") {
                    MobileAds.initialize(activity)
                    val interstitialAd = InterstitialAd(activity)
                    interstitialAd.adUnitId = ApiHandler.adUnitId
                    val adRequest = AdRequest.Builder().build()
                    interstitialAd.loadAd(adRequest)
                    return interstitialAd
                }
            }
            return null
        }

        /**
         * Uses the same premium gate as the interstitial but skips the isNeedToShowAds check. The
         * rewarded ad is returned while loading, and AdLoadCallback receives the load result.
         */
        fun createAndLoadRewardedAd(activity: Activity): RewardedAd? {
            if (!isPremiumUser(activity, false, true) || getUserPreferenceAccountInfo()?.data?.subscription_period == 1) {
                val rewardedAd = RewardedAd(activity, ApiHandler.rewardedAdUnitId)
                val adLoadCallback = AdLoadCallback()
                rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
                return rewardedAd
            }
            return null
        }

        /**
         * Returns false at once when no account info is stored, without opening anything. An
         * active subscription counts as premium, and so does a stored USERTYPE of admin or local
         * buddy, compared case-insensitively. Otherwise it returns false, first starting
         * PurchaseActivity with the back-button flag when needToOpenPurchase is true.
         */
        fun isPremiumUser(context: Activity?, needToOpenPurchase: Boolean, needToshowBackButton: Boolean): Boolean {
            val data = getUserPreferenceAccountInfo()?.data ?: return false

            if (data.subscription_active
                    || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_ADMIN, true)
                    || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
            ) {
                return true
            }
            else {
                if (needToOpenPurchase) {
                    val intent = Intent(context, PurchaseActivity::class.java)
                    intent.putExtra(AppConstants.ACTIVE_BACK_BUTTON, needToshowBackButton)
                    context?.startActivity(intent)
                }
                return false
            }
        }

        /**
         * True for student, permanent resident or worker, each compared case-insensitively with
         * the stored USERTYPE.
         */
        fun isUserTypeStudentPermanentAndWorker(): Boolean {
            return (isUserStudent() || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PERMANENT_RESIDENT, true)
                    || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_WORKER, true))
        }

        fun isUserStudent(): Boolean {
            return SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_STUDENT, true)
        }

        /**
         * Only a USERTYPE_PROF_MENTOR user can be free. isPremiumUser is called with
         * needToOpenPurchase true, so a non-premium provider also gets PurchaseActivity opened by
         * this check.
         */
        fun isFreeServiceProvider(context: Activity?): Boolean {
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(
                    AppConstants.USERTYPE_PROF_MENTOR,
                    true
                )
            ) {
                return !isPremiumUser(context, true, true)
            }
            return false
        }

        /**
         * Unlike isFreeServiceProvider, it passes false for opening the purchase screen, so it
         * only reads state.
         */
        fun isPremiumServiceProvider(context: Activity?): Boolean {
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(
                    AppConstants.USERTYPE_PROF_MENTOR,
                    true
                )
            ) {
                return isPremiumUser(context, false, false)
            }

            return false
        }

        /**
         * Each of these type checks reads USERTYPE afresh. isUserServiceProviderOrMentor combines
         * the provider and mentor tests.
         */
        fun isServiceProvider(): Boolean {
            return SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)
        }

        fun isUserServiceProviderOrMentor(): Boolean {
            return (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)
                    || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true))
        }

        fun isUserMentor(): Boolean {
            return SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
        }

        /**
         * Inverts getUserTypes. It compares FirebaseUtils.studentFilteredUserType
         * case-insensitively with each localized label and returns the matching constant, or an
         * empty string when none match.
         */
        fun getUserTypeToPass(context: Context?): String {
            val value = FirebaseUtils.studentFilteredUserType
            if (value.equals(context?.resources?.getString(R.string.student_only), true)) {
                return AppConstants.USERTYPE_STUDENT
            }
            else if (value.equals(context?.resources?.getString(R.string.permanent_resident), true)) {
                return AppConstants.USERTYPE_PERMANENT_RESIDENT
            }
            else if (value.equals(context?.resources?.getString(R.string.worker), true)) {
                return AppConstants.USERTYPE_WORKER
            }
            return ""
        }

        /**
         * A stored guest flag wins; otherwise the account email is looked up in
         * ApiHandler.demoUsers.
         */
        fun isGuestOrDemoAccount(): Boolean{
            if (SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) return true
            return (ApiHandler.demoUsers.contains(getUserPreferenceAccountInfo()?.data?.email))
        }

        /**
         * Shows the notice only to providers and local buddies whose account has hide_profile
         * true; everyone else returns with no dialog. A null context makes the builder null, and
         * the elvis return ends the call.
         */
        fun showNotApprovedDialog(context: Context?) {
            val role = getUserPreferenceAccountInfo()?.data?.role_type
            if (role != AppConstants.USERTYPE_PROF_MENTOR && role != AppConstants.USERTYPE_LOCAL_BUDDY) return
            if(getUserPreferenceAccountInfo()?.data?.hide_profile == true){
                val builder = context?.let { AlertDialog.Builder(it, R.style.CustomDialog) }
                builder?.setView(R.layout.dialog_profile_not_approved)
                val dialog = builder?.create() ?: return
                if (dialog != null) {
                    context.let {
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setCancelable(true)
                    }
                }
                dialog?.show()
                val userName = getUserPreferenceAccountInfo()?.data?.first_name

                // The admin address inside the you_can_write_us text is wrapped in an orange font
                // tag followed by a line break, then parsed as HTML, so the address shows colored
                // on its own line.
                val descriptionAdmin = context?.resources?.getString(R.string.you_can_write_us)
                context?.let {
                    val address = "admin@company.example"
                    val coloredText = "<font color='#fe6007'>$address</font><br />"
                    val descriptionHtml = descriptionAdmin?.replace(address, coloredText)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dialog?.findViewById<TextView>(R.id.tv_description_admin)?.setText(Html.fromHtml(descriptionHtml,
                            Html.FROM_HTML_MODE_LEGACY))
                    } else {
                        dialog?.findViewById<TextView>(R.id.tv_description_admin)?.setText(Html.fromHtml(descriptionHtml))
                    }
                }

                val description = dialog?.findViewById<TextView>(R.id.tv_description_sp)

                description?.movementMethod = LinkMovementMethod.getInstance()
                // Span and color cover fixed character offsets: 162 to 194 in the service expert
                // text and 158 to 185 in the local mentor text. Editing either string resource or
                // a translation means updating these numbers, and an end past the text length
                // makes setSpan throw.
                var string = SpannableString(context?.resources?.getString(R.string.service_expert_not_approved))
                var start = 162
                var end = 194
                val role_type = getUserPreferenceAccountInfo()?.data?.role_type
                if (role_type == AppConstants.USERTYPE_LOCAL_BUDDY) {
                    string = SpannableString(context?.resources?.getString(R.string.local_mentor_not_approved))
                    start = 158
                    end = 185
                }
                // context is non-null here, because a null context already returned at the builder
                // step.
                string.setSpan(NotApprovedClickableSpan(dialog, context!!), start, end, 0)

                context?.let { string.setSpan(ForegroundColorSpan(it.resources.getColor(R.color.color_button_active)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                // The greeting uses the stored first name. The text is set as SPANNABLE so the
                // spans keep working with the link movement method set above.
                description?.run {
                    setText(
                        TextUtils.concat("Hi $userName,\n\n", string),
                        TextView.BufferType.SPANNABLE
                    )
                }
                val btClose = dialog?.findViewById<Button>(R.id.bt_got_it)
                btClose?.setOnClickListener {
                    dialog?.dismiss()
                }
            }
        }

        /**
         * Wraps user id and rating in a UserRatingRequest and sends it through the
         * updateUserRating overload from a main-dispatcher coroutine.
         */
        fun updateUserRating(context: Context? , userId: String?, ratings: Float) {
            val request = UserRatingRequest()
            request.user_id = userId
            request.rating = ratings
            val mService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                updateUserRating(mService, request, context)
            }
        }

        /**
         * Does not parse HTML: the raw string is set as text and the custom link movement method
         * is attached. Linkify then turns plain web URLs into link spans. A null TextView makes
         * the call do nothing.
         */
        fun setTextViewHTML(text: TextView?, html: String?, context: Context?) {
            val sequence: CharSequence? = html
            val strBuilder = SpannableStringBuilder(sequence)
            if (text != null) {
                text.text = strBuilder
            }
            text?.movementMethod =  InternalLinkMovementMethod(HtmlLinkClickListener(context))
            if (text != null) {
                Linkify.addLinks(text, Linkify.WEB_URLS)
            }
        }

        /**
         * Returns the two localized scope labels, domestically first and internationally second;
         * the list is empty with a null context.
         */
        fun getDomesticallyOrInternationallyList(context: Context?): ArrayList<String> {
            val list: ArrayList<String> = ArrayList()
            context?.resources?.getString(R.string.domestically)?.let { list.add(it) }
            context?.resources?.getString(R.string.internationally)?.let { list.add(it) }

            return list
        }

        /**
         * Returns the save label with the whole-percent gap between the two amounts. It returns an
         * empty string when virtualAmount is 0 or realAmount is not lower. Both amounts are
         * divided by 1,000,000, which cancels in the ratio: 10,000,000 and 7,500,000 give 10.0 and
         * 7.5, so 25 percent, shown as save followed by - 25%. The value is truncated, so 33.9
         * shows as 33.
         */
        fun getDiscountedPercentage(virtualAmount: Long, realAmount: Long, context: Context): String {
            if (virtualAmount == 0L) return ""
            /* * virtualAmount = Usually Amount
            * realAmount = Amount that you display to user*/
            val _virtualAmount = (virtualAmount / 1000000f).toDouble()
            val _realAmount = (realAmount / 1000000f).toDouble()

            val percentage = (_virtualAmount - _realAmount) / _virtualAmount * 100
            if (percentage > 0.0) {
                return context.getString(R.string.save)  + " - " +  percentage.toInt() + "%"
            }
            return ""
        }

        /**
         * Chooses the link by installed app version. At or above FB_NEW_VERSION_NUMBER, the new
         * scheme is prefixed to the page URL. Below it, the old page scheme is used with the web
         * prefix stripped. A missing app falls back to the web URL, and a null context takes the
         * old-scheme path. A missing handler is ignored.
         */
        fun openFacebookPageURL(context: Context?) {
            var pageURL = ""
            try {
                val versionCode = context?.packageManager?.getPackageInfo(AppConstants.SocialPackages.FB_PACKAGE, 0)?.let { PackageInfoCompat.getLongVersionCode(it) }
                pageURL = if ((versionCode
                        ?: 0).toInt()  >= AppConstants.SocialPackages.FB_NEW_VERSION_NUMBER) {
                    AppConstants.SocialPackages.FB_URL_SCHEMA_NEW_VERSION + FirebaseUtils.facebookPageUrl
                }
                else {
                    AppConstants.SocialPackages.FB_PAGE_URL + FirebaseUtils.facebookPageUrl.replace(AppConstants.SocialPackages.FB_WEB_URL, "")
                }

            } catch (e: PackageManager.NameNotFoundException) {
                pageURL = FirebaseUtils.facebookPageUrl
            }

            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(pageURL)
                }
                context?.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
            }
        }

        /**
         * Tries the Instagram app first by pinning the intent to its package. If no activity
         * handles that, the same URL goes to any viewer, and a second failure is ignored.
         */
        fun openInstagramPage(context: Context?) {

            val uriOfPage = Uri.parse(FirebaseUtils.instaPageUrl)
            val instagram = Intent(Intent.ACTION_VIEW, uriOfPage)
            instagram.setPackage(AppConstants.SocialPackages.INSTAGRAM_PACKAGE_NAME)

            try {
                context?.startActivity(instagram)
            } catch (ex: ActivityNotFoundException) {
                try {
                    context?.startActivity(Intent(Intent.ACTION_VIEW, uriOfPage))
                } catch (ex: ActivityNotFoundException) {
                }
            }

        }

        /**
         * Rewrites the web page URL into the LinkedIn app scheme, falling back to the web URL when
         * no activity resolves that scheme.
         */
        fun openLinkedinPage(context: Context?) {
            val linkedinID = FirebaseUtils.linkedinPageUrl.replace(AppConstants.SocialPackages.LINKEDIN_WEB_URL, "")
            val uri = AppConstants.SocialPackages.LINKEDIN_SCHEMA + linkedinID
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(uri)
            }
            val resInfoList = context?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resInfoList?.size == 0) {
                intent.data = Uri.parse(FirebaseUtils.linkedinPageUrl)
            }
            context?.startActivity(intent)

        }

        /**
         * Opens the channel only in the YouTube app; when that app is missing, the exception is
         * swallowed and nothing opens.
         */
        fun openYouTubeChannel(context: Context?) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(AppConstants.SocialPackages.YOUTUBE_CHANNEL_URL)
                    setPackage("com.google.android.youtube")
                }
                context?.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
            }

        }

        /**
         * Logs the share analytics event first, then opens the system chooser with a fixed
         * plain-text subject and message.
         */
        fun shareTheApp(context: Context?) {
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.shareApp, AppConstants.FirEventScreen.menu)

            val message = "Hey there! I found this amazing app for International students \ud83d\udc96. Try it out and let me know what you think!\nhttp://share.example/app"
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Study Abroad Helper")
            intent.putExtra(Intent.EXTRA_TEXT, message)
            context?.startActivity(Intent.createChooser(intent, "Share via"))
        }

        /**
         * Shows a cancelable dialog with the given image, text and button label. Its views exist
         * only after show, so they are filled afterwards, and the button only dismisses.
         */
        fun showBasicDialogWithImage(context: Context?, image: Int, text: String, btnText: String) {
            val builder = context?.let { AlertDialog.Builder(it, R.style.CustomDialog) }
            builder?.setView(R.layout.dialog_basic_with_image)
            val dialog = builder?.create()
            if (dialog != null) {
                context.let {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCancelable(true)
                }
            }
            dialog?.show()
            dialog?.run {
                findViewById<ImageView>(R.id.iv_image)!!.setImageDrawable(context?.let { ContextCompat.getDrawable(it, image) })
                findViewById<ImageView>(R.id.iv_cancel)!!.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_clear) })
                findViewById<TextView>(R.id.tv_description)!!.text = text
                val btClose = findViewById<Button>(R.id.bt_got_it)
                btClose?.run {
                    this.text = btnText
                    setOnClickListener {
                        dialog.dismiss()
                    }
                }
            }
        }

        /**
         * Adds even spacing around items in a grid of spanCount columns. With includeEdge, outer
         * edges get the full spacing. Without it, outer edges get none and each gap is split
         * between neighbors.
         */
        class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: android.graphics.Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view) // item position
                // The column comes straight from the adapter position, which assumes every item
                // spans exactly one column.
                val column = position % spanCount // item column

                if (includeEdge) {
                    // With spanCount 3 and spacing 30, column 0 gets left 30 and right 10, column
                    // 1 gets 20 and 20, and column 2 gets 10 and 30. That makes both edges and
                    // each inner gap 30. Only the first row gets a top inset, and every item gets
                    // a bottom one.
                    outRect.left = spacing - column * spacing / spanCount
                    outRect.right = (column + 1) * spacing / spanCount

                    if (position < spanCount) { // top edge
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing // item bottom
                } else {
                    // With spanCount 3 and spacing 30, column 0 gets left 0 and right 20, column 1
                    // gets 10 and 10, and column 2 gets 20 and 0. That makes inner gaps 30 and
                    // edges 0. Rows after the first get top spacing/2, and no bottom inset is set.
                    outRect.left = column * spacing / spanCount
                    outRect.right = spacing - (column + 1) * spacing / spanCount
                    if (position >= spanCount) {
                        outRect.top = spacing / 2 // item top
                    }
                }
            }
        }

        /**
         * Shows the image when a URL is given, otherwise the letter avatar. A hidden image view is
         * INVISIBLE rather than GONE, so it keeps its layout space. If Picasso rejects the URL
         * synchronously with IllegalArgumentException, the letter avatar is used; later load
         * failures show the blank profile drawable.
         */
        fun setImageOrCharacter(imageUrl: String?, imageView: ImageView, firstLetter: String?, textViewName: TextView, isOval: Boolean) {
        if (imageUrl.isNullOrEmpty()) {
            imageView.visibility = View.INVISIBLE
            textViewName.visibility = View.VISIBLE
            setFirstLatterWithRandomBG(firstLetter, textViewName, isOval)
        } else {
            imageView.visibility = View.VISIBLE
            textViewName.visibility = View.GONE
            try {
                Picasso.get().load(imageUrl).
                    error(R.drawable.blank_profile_hi).placeholder(R.drawable.blank_profile_hi)
                    .into(imageView)
            }catch (ex: IllegalArgumentException){
                imageView.visibility = View.INVISIBLE
                textViewName.visibility = View.VISIBLE
                setFirstLatterWithRandomBG(firstLetter, textViewName, isOval)
            }
        }
    }

        /**
         * Picks a new random color, each channel from 0 to 255, on every call, so a rebound view
         * gets a different color. isOval makes the background an oval; otherwise it stays a
         * rectangle.
         */
        fun setFirstLatterWithRandomBG(firstLetter: String?, textViewName: TextView, isOval: Boolean) {
            val rnd = Random()
            val r: Int = rnd.nextInt(256)
            val g: Int = rnd.nextInt(256)
            val b: Int = rnd.nextInt(256)
            val drawable = GradientDrawable()
            if (isOval) {
                drawable.shape = GradientDrawable.OVAL
            }
            drawable.setColor(Color.rgb(r, g, b))
            textViewName.background = drawable
            textViewName.text = firstLetter
        }
    }
}
