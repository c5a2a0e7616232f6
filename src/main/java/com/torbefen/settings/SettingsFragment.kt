/*
 * Builds the settings menu screen: it inflates a layout, gives each menu row its icon, decides
 * which rows are visible from the stored user type, student status and arrival country, and wires
 * each row to open another screen or an outside link. onViewCreated calls setVectorIcon before
 * initView, and both read the fragment's view, so neither can run before onCreateView has
 * returned. User data comes from two places: string preferences through SharedPrefsUtils, and the
 * account model from getUserPreferenceAccountInfo. onResume refreshes the avatar, name, coin count
 * and membership label on every return to the foreground, preferring the model's names over the
 * stored preferences.
 */
package com.torbefen.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.ads.InterstitialAd
import com.torbefen.App
import com.torbefen.R
import com.torbefen.activities.ImportantLinksActivity
import com.torbefen.activities.SecondLevelActivity
import com.torbefen.activities.ServiceProviderActivity
import com.torbefen.activities.WebViewActivity
import com.torbefen.base.BaseFragment
import com.torbefen.card.CardActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.purchase.CoinPurchaseActivity
import com.torbefen.purchase.PurchaseActivity
import com.torbefen.userprofile.UserProfileActivity
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.PutExtraKeys
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso
import java.util.Locale

class SettingsFragment : BaseFragment() {

    /**
     * Null until initView runs, and stays null if the fragment has no activity at that moment; the
     * blog listener checks for null and isLoaded before showing it.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * The layout is inflated with attachToRoot false, so the fragment manager attaches the
     * returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Icons are set first, then visibility rules and click listeners are applied to the same view
     * tree.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /* Manage multiple vector icon */
        setVectorIcon()
        initView(v = view)
    }

    /**
     * Sets every icon at runtime through AppCompatResources, which can inflate vector drawables on
     * platform versions where XML attributes alone cannot. If context is null, each let yields
     * null and the icon is cleared. Any exception thrown part way, such as calling a method on a
     * view that was not found, is swallowed and the icons after it stay unset.
     */
    private fun setVectorIcon() {
        try {
            view!!.findViewById<ImageView>(R.id.iv_edit)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_pencil) })
            view!!.findViewById<AppCompatImageView>(R.id.iv_coin)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_coin) })

            view!!.findViewById<AppCompatImageView>(R.id.iv_facebook)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_facebook) })


            view!!.findViewById<AppCompatImageView>(R.id.iv_instagram)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_instagram_sketched) })

            view!!.findViewById<AppCompatImageView>(R.id.iv_linkedin)
                .setImageDrawable(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_linkedin) })

            // Drawables are passed in left, top, right, bottom order; only the left slot gets an
            // icon, drawn at its intrinsic size.
            view!!.findViewById<TextView>(R.id.tv_settings)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_settings) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_whenwhere)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_whenwhere) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_availability)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_availability) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_bookmar)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_profile_interests) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_change_service)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_change_service) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_university)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_find_universities) },
                    null,
                    null,
                    null
                )
            // Both university rows share the same icon; initView decides which of them is visible.
            view!!.findViewById<TextView>(R.id.tv_direct_university)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_find_universities) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_admin_chat)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_admin_chat) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_find_accommodation)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_find_accommodation) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_blog)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_blog) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_about)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_about) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_review)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_review) },
                    null,
                    null,
                    null
                )

            view!!.findViewById<TextView>(R.id.tv_share)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_share) },
                    null,
                    null,
                    null
                )
            view!!.findViewById<TextView>(R.id.tv_feedback)
                .setCompoundDrawablesWithIntrinsicBounds(
                    context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_feedback) },
                    null,
                    null,
                    null
                )

        } catch (e: Exception) {
        }
    }

    private fun initView(v: View) {
        // The ad is prepared again each time the view is created, and only when an activity is
        // attached.
        mInterstitialAd = activity?.let { UtilFunctions.setupInterstitialAd(it) }
        // Sets a first name from preferences, a space, then a last name. onResume overwrites this
        // text, so it mainly shows during the gap before the fragment resumes.
        view!!.findViewById<TextView>(R.id.tv_username)
            .text = (SharedPrefsUtils.getStringPreference(AppConstants.FIRSTNAME) + " " +
                SharedPrefsUtils.getStringPreference(AppConstants.LASTNAME))

        // accountInfo may be null; every later use either goes through safe calls or is guarded by
        // a null check.
        val accountInfo = getUserPreferenceAccountInfo()
        try {
            // The catch absorbs IllegalArgumentException from Picasso, so a rejected image path
            // leaves the image view as it was instead of ending setup. Every listener below this
            // point is still attached.
            Picasso.get()
                .load(accountInfo?.data?.image)
                .error(R.drawable.blank_profile_hi)
                .placeholder(R.drawable.blank_profile_hi)
                .into(view!!.findViewById<ImageView>(R.id.profile_image))
        } catch (e: IllegalArgumentException) {
        }

        view!!.findViewById<Button>(R.id.bt_membership)
            .setOnClickListener {
                // The button does something only for non-premium users; for premium users a tap
                // has no effect. The check runs with needToOpenPurchase false, and this listener
                // opens PurchaseActivity itself.
                if (!UtilFunctions.isPremiumUser(
                        context = activity,
                        needToOpenPurchase = false,
                        needToshowBackButton = false
                    )
                ) {
                    val purchaseActivity = Intent(context, PurchaseActivity::class.java)
                    purchaseActivity.putExtra(
                        AppConstants.ACTIVE_BACK_BUTTON,
                        true
                    )
                    startActivity(purchaseActivity)
                }
            }

        // Both university rows start hidden. Only the student branch below shows them again, so
        // every other user type keeps them hidden.
        view!!.findViewById<TextView>(R.id.tv_direct_university).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_university).visibility = View.GONE

        // The user type is read from preferences and compared ignoring case. Local buddy and prof
        // mentor share this branch; every other type, students included, takes the else branch.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_LOCAL_BUDDY, ignoreCase = true)
            || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)
        ) {


            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)
            ) {
                // On a null model the safe call gives a null String, and Kotlin's nullable equals
                // returns false, so the row is hidden. Only service_type "pre_landing" keeps the
                // row, relabelled as change country.
                if (getUserPreferenceAccountInfo()?.data?.service_type.equals("pre_landing")) {
                   view!!.findViewById<TextView>(R.id.tv_whenwhere).text = resources.getString(R.string.change_country)
                } else {
                    view!!.findViewById<TextView>(R.id.tv_whenwhere).visibility = View.GONE

                }
            } else {
                view!!.findViewById<TextView>(R.id.tv_whenwhere).visibility = View.GONE

            }
            // Both user types in this branch lose the change-service and find-accommodation rows.
            view!!.findViewById<TextView>(R.id.tv_change_service).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_find_accommodation).visibility = View.GONE

            // Only local buddies lose the coin balance and its icon; prof mentors keep them.
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)) {
                view!!.findViewById<TextView>(R.id.tv_coins).visibility = View.GONE
                view!!.findViewById<AppCompatImageView>(R.id.iv_coin).visibility = View.GONE
            }
        } else {

            // The availability row is kept only for the two user types in the first branch.
            view!!.findViewById<TextView>(R.id.tv_availability).visibility = View.GONE
            if (UtilFunctions.isUserStudent()) {
                view!!.findViewById<TextView>(R.id.tv_university).visibility = View.VISIBLE
                if (accountInfo != null) {
                    // Both sides are lowercased with the default locale, so a country that differs
                    // from a constant only in letter case still matches. The when has no else, so
                    // any other country, or a null model, leaves the direct-university row hidden.
                    when {
                        accountInfo.data.arrival_country.lowercase(Locale.getDefault()) == AppConstants.UNITED_KINGDOM.lowercase(Locale.getDefault()) -> {
                            view!!.findViewById<TextView>(R.id.tv_direct_university).visibility =
                                View.VISIBLE
                        }
                        accountInfo.data.arrival_country.lowercase(Locale.getDefault()) == AppConstants.UNITED_STATE.lowercase(Locale.getDefault()) -> {
                            view!!.findViewById<TextView>(R.id.tv_direct_university).visibility =
                                View.VISIBLE
                        }
                        accountInfo.data.arrival_country.lowercase(Locale.getDefault()) == AppConstants.CANADA.lowercase(Locale.getDefault()) -> {
                            view!!.findViewById<TextView>(R.id.tv_direct_university).visibility =
                                View.VISIBLE
                        }
                    }
                }
            }
        }

        // The chosen option is sent as the resolved string resource under the literal key
        // "OptionClicked". The about, availability, feedback, when/where and wishlist rows follow
        // the same pattern.
        view!!.findViewById<TextView>(R.id.tv_settings).setOnClickListener {
            val intent = Intent(activity, SecondLevelActivity::class.java)
            intent.putExtra("OptionClicked", getString(R.string.accountsettings))
            startActivity(intent)
        }
        view!!.findViewById<TextView>(R.id.tv_about).setOnClickListener {
            val intent = Intent(activity, SecondLevelActivity::class.java)
            intent.putExtra("OptionClicked", getString(R.string.about))
            startActivity(intent)
        }
        view!!.findViewById<TextView>(R.id.tv_availability).setOnClickListener {
            val intent = Intent(activity, SecondLevelActivity::class.java)
            intent.putExtra("OptionClicked", getString(R.string.my_availability))
            startActivity(intent)
        }

        view!!.findViewById<TextView>(R.id.tv_view_profile).setOnClickListener {
            viewSelfProfile()
        }

        view!!.findViewById<TextView>(R.id.tv_review).setOnClickListener {
            // Opens the store app's market URI first. If no app can handle it,
            // ActivityNotFoundException sends the same package id to the web store page instead.
            try {
                //  rate the application in the Market View
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + App.applicationContext().packageName)
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + App.applicationContext().packageName)
                    )
                )
            }
        }

        view!!.findViewById<TextView>(R.id.tv_share).setOnClickListener {
            UtilFunctions.shareTheApp(context)
        }

        view!!.findViewById<TextView>(R.id.tv_blog).setOnClickListener {
            // show() does not wait for the ad to finish; the web view is started right after,
            // whether or not an ad was shown.
            if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
            }

            val webViewActivity = Intent(context, WebViewActivity::class.java)
            webViewActivity.putExtra(
                AppConstants.webViewTitle,
                context?.resources?.getString(R.string.blogs)
            )
            webViewActivity.putExtra(AppConstants.webViewURL, ApiHandler.blogsUrl)
            startActivity(webViewActivity)
        }

        // Handle for University button
        view!!.findViewById<TextView>(R.id.tv_university).setOnClickListener{
            // The application context is used only to resolve the target component; the launch
            // itself goes through the fragment's startActivity.
            val intent = Intent(activity?.applicationContext, CardActivity::class.java)
            // Position 0 is passed, and both the type and the page title are set to
            // TYPE_UNIVERSITY.
            intent.putExtra(PutExtraKeys.positionKey, 0)
            intent.putExtra(PutExtraKeys.typeKey, AppConstants.TYPE_UNIVERSITY)
            intent.putExtra(PutExtraKeys.pageTitleKey, AppConstants.TYPE_UNIVERSITY)
            startActivity(intent)
        }
        view!!.findViewById<TextView>(R.id.tv_direct_university).setOnClickListener {

            // Open up the Web view activity to show the direct university webiste
            val webViewActivity = Intent(context, WebViewActivity::class.java)
            // This row is visible only for students whose arrival country matched one of the three
            // constants.
            webViewActivity.putExtra(
                AppConstants.webViewTitle,
                context?.resources?.getString(R.string.direct_university_application_via_partners)
            )
            webViewActivity.putExtra(AppConstants.webViewURL, ApiHandler.directPartnersWebLink)
            startActivity(webViewActivity)
        }

        view!!.findViewById<TextView>(R.id.tv_feedback).setOnClickListener{
            val intent = Intent(activity, SecondLevelActivity::class.java)
            intent.putExtra("OptionClicked", getString(R.string.feedback))
            startActivity(intent)
        }

        view!!.findViewById<TextView>(R.id.tv_whenwhere).setOnClickListener{

            // For the prime buddy change text to - change country
            var menuItem: String = getString(R.string.where_and_when)

            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)) {
                if (getUserPreferenceAccountInfo()?.data?.service_type.equals("pre_landing")) {
                    menuItem = resources.getString(R.string.change_country)
                }
            }
                    val intent = Intent(activity, SecondLevelActivity::class.java)
                    intent.putExtra("OptionClicked", menuItem)
                    startActivity(intent)


        }

        // Find accommodation button
        view!!.findViewById<TextView>(R.id.tv_find_accommodation).setOnClickListener {
            val intent = Intent(context, ImportantLinksActivity::class.java)
            // Launched through the hosting activity, so the tap does nothing if the fragment is
            // detached.
            activity?.startActivity(intent)
        }

        // Change service button
        view!!.findViewById<TextView>(R.id.tv_change_service).setOnClickListener{
            startActivity(Intent(activity, ServiceProviderActivity::class.java))
        }

        view!!.findViewById<ImageView>(R.id.iv_edit).setOnClickListener {
            // The analytics event is logged after the profile screen launch is requested, with the
            // image-click event name and menu screen.
            startActivity(Intent(activity, UserProfileActivity::class.java))
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.imageClick, AppConstants.FirEventScreen.menu)
        }

        view!!.findViewById<TextView>(R.id.tv_bookmar).setOnClickListener {
            val intent = Intent(activity, SecondLevelActivity::class.java)
            intent.putExtra("OptionClicked", getString(R.string.wishlist))
            startActivity(intent)
        }

        view!!.findViewById<AppCompatImageView>(R.id.iv_facebook).setOnClickListener {
            UtilFunctions.openFacebookPageURL(context)
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_instagram).setOnClickListener {
            UtilFunctions.openInstagramPage(context)
        }
        view!!.findViewById<AppCompatImageView>(R.id.iv_linkedin).setOnClickListener {
            UtilFunctions.openLinkedinPage(context)
        }

        view!!.findViewById<TextView>(R.id.tv_admin_chat).setOnClickListener{
        // The admin chat row calls openSupportDialog and starts no activity itself.
        openSupportDialog()
        }


        view!!.findViewById<AppCompatImageView>(R.id.iv_coin).setOnClickListener{
            // The coin icon is hidden for local buddies, so for them this listener cannot be
            // reached.
            startActivity(Intent(activity, CoinPurchaseActivity::class.java))
        }

    }

    /**
     * Opens CardActivity on the user's own profile: position 0, type USERTYPE_SELF, and the
     * your_profile string as title.
     */
    fun viewSelfProfile() {
        val intent = Intent(activity?.applicationContext, CardActivity::class.java)
        intent.putExtra(PutExtraKeys.positionKey, 0)

        intent.putExtra(PutExtraKeys.pageTitleKey, getString(R.string.your_profile))
        intent.putExtra(PutExtraKeys.typeKey, AppConstants.USERTYPE_SELF)
        startActivity(intent)
    }


    /**
     * Runs on every return to the screen, so changes made in the profile, purchase or coin screens
     * show up without recreating the view.
     */
    override fun onResume() {
        super.onResume()
        val accountInfoModel = getUserPreferenceAccountInfo()
        // The fallback character is the uppercased first letter of first_name: "ana" gives "A",
        // and a null or empty name gives an empty string.
        UtilFunctions.setImageOrCharacter(
            accountInfoModel?.data?.image,
            view!!.findViewById(R.id.profile_image),
            accountInfoModel?.data?.first_name?.uppercase(Locale.getDefault())?.firstOrNull()?.toString() ?: "",
            view!!.findViewById(R.id.tv_character),
            true
        )
        // Each name part uses the model's value when it is non-null and the stored preference
        // otherwise, so the two parts can come from different sources.
        view!!.findViewById<TextView>(R.id.tv_username)
            .text = "${accountInfoModel?.data?.first_name ?: SharedPrefsUtils.getStringPreference(AppConstants.FIRSTNAME)} ${accountInfoModel?.data?.last_name ?: SharedPrefsUtils.getStringPreference(AppConstants.LASTNAME)}"

        // Shows the coin value held in FirebaseUtils at the moment of resume.
        view!!.findViewById<TextView>(R.id.tv_coins)
            .text = FirebaseUtils.userCurrentCoins.toString()

        // Update purchase plan button txt
        if (UtilFunctions.isPremiumUser(context = activity, needToOpenPurchase = false, needToshowBackButton = false)) {
            // A missing end date becomes 0L, which gives a negative day count and selects the
            // plain active label.
            val subScriptionDate = accountInfoModel?.data?.subscription_end_date ?: 0L
            // Milliseconds left are divided by 86,400,000, the number of milliseconds in a day,
            // using integer division that drops the remainder. An end date 2.5 days ahead shows 2
            // days; one 12 hours ahead gives 0 and falls back to the plain label.
            val remainingDays =  (subScriptionDate - System.currentTimeMillis())/(24 * 60 * 60 * 1000)
            if (remainingDays > 0) {
                // Get remaining days
                    view!!.findViewById<Button>(R.id.bt_membership)
                        .text = getString(R.string.membership_active) + " (" + remainingDays + " " + getString(R.string.days_remaining) + ")"
                 }
                else {
                view!!.findViewById<Button>(R.id.bt_membership)
                    .text = getString(R.string.membership_active)
            }

        } else {
            // Non-premium users see the upgrade label, which matches the membership button opening
            // the purchase screen only for them.
            view!!.findViewById<Button>(R.id.bt_membership)
                .text = getString(R.string.upgrade_membership)
        }
    }

}
