/*
 * Hosts the main screen: each bottom navigation tap swaps the fragment in frame_layout, shows or
 * hides the toolbar icons and story strip, rebuilds the view pager adapter and logs an analytics
 * event. On creation it reads the guest flag once into isGuestUser, starts account, coin and key
 * requests and the story adapter for signed-in users, requests ad data for everyone, then either
 * opens a post passed in the launch intent or checks for an app update. When no update flow
 * starts, the app tour runs, and the one-month membership offer appears either after the tour
 * finishes or at once when the tour is not started. Location permission is requested at start, and
 * a known location fills in an address only if the cached account has no location_state. Stories
 * and, when flagged, the group logo are refreshed on every resume.
 */
package com.torbefen.activities

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.torbefen.R
import com.torbefen.accommodation.AccommodationFragment
import com.torbefen.base.BaseActivity
import com.torbefen.base.BaseTabLayoutPagerAdapter
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.mentor.MentorHomeFragment
import com.torbefen.home.student.HomeFragment
import com.torbefen.notifications.NotificationsActivity
import com.torbefen.purchase.CoinPurchaseActivity
import com.torbefen.purchase.CoinsUtilFunctions
import com.torbefen.purchase.UpgradeMembershipModel
import com.torbefen.questionanswer.QuestionFragment
import com.torbefen.settings.SettingsFragment
import com.torbefen.stories.AllStoriesResult
import com.torbefen.stories.MainStoryListAdapter
import com.torbefen.userprofile.UserProfileActivity
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.AppConstants.FragmentTransType
import com.torbefen.utils.SCREEN
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.SharedPrefsUtils.getBooleanPreference
import com.torbefen.utils.SharedPrefsUtils.getLongPreference
import com.torbefen.utils.SharedPrefsUtils.getStringPreference
import com.torbefen.utils.SharedPrefsUtils.setBooleanPreference
import com.torbefen.utils.SharedPrefsUtils.setLongPreference
import com.torbefen.utils.SharedPrefsUtils.setStringPreference
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Activity behind the main tabbed screen; isGuestUser is cached in onCreate and read by most
 * handlers, while the bookmark, question and menu tabs read the guest preference again on each
 * tap.
 */
class HomeActivity : BaseActivity() {
    /**
     * Rebuilt on every setViewPager call; onCreate opens the home fragment without calling
     * setViewPager, so base_viewpager gets no adapter until a tab is first selected.
     */
    private lateinit var baseViewPagerAdapter: BaseTabLayoutPagerAdapter
    /**
     * Created on first use by setStoriesAdapter; stays null for guests because onCreate skips that
     * call.
     */
    var storyAdapter: MainStoryListAdapter? = null
    /**
     * One of the two lists handed to MainStoryListAdapter; onResume requests stories through
     * getStories(true) and getStories(false).
     */
    var storiesList: ArrayList<AllStoriesResult> = ArrayList()
    var selfStoriesList: ArrayList<AllStoriesResult> = ArrayList()
    /**
     * Assigned only in onCreate from the guest preference and never updated afterwards in this
     * class.
     */
    var isGuestUser: Boolean = false
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 until the first
     * press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private val TIME_INTERVAL: Int = 2000
    /**
     * Written by GetLatestVersion; stays empty if scraping fails, which makes its onPostExecute
     * return without doing anything.
     */
    var latestVersion: String? = ""
    var dialog: Dialog? = null
    var appUpdateManager: AppUpdateManager? = null
    /**
     * Request code passed to startUpdateFlowForResult for the flexible update flow.
     */
    val UPDATE_REQUEST_CODE = 120
    /**
     * Assigned in onCreate before the permission check, because checkLocation reads it and reading
     * a lateinit before assignment throws.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Order matters: the layout must be set before the synthetic view references are used,
     * appUpdateManager must exist before getCurrentVersion runs, and isGuestUser must be read
     * before the requests and click handlers that test it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(mToolbar)
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Read once here; the toolbar icon handlers below rely on this cached value.
        isGuestUser = getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)
        setVectorIcon()

        // Guests skip account, coin and key requests and get no story adapter, so rv_stories stays
        // without an adapter for them.
        if (!isGuestUser) {
            getUserAccountInfo()
            CoinsUtilFunctions.getUserCoinApi()
            UtilFunctions.getBasicKeys()
            setStoriesAdapter()
        }
        UtilFunctions.getAdsData()

        // A null tint lets the menu icons keep their own colours instead of a uniform tint.
        bottom_nav_bar.itemIconTintList = null
        // Opens home directly rather than through the listener, so no analytics event is logged
        // and the view pager is not set up for this first screen.
        openFragment(SCREEN.HOME)

        // Returning true marks the tapped item as selected; returning false after the login popup
        // keeps the previous tab highlighted. Every allowed tab runs the same three steps: swap
        // fragment, rebuild view pager, log analytics.
        bottom_nav_bar.setOnNavigationItemSelectedListener{ item ->

            when (item.itemId) {
                R.id.home -> {
                    openFragment(SCREEN.HOME)
                    setViewPager(SCREEN.HOME)
                    setAnalyticsData(SCREEN.HOME)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.chat -> {
                    // The chat tab blocks guest and demo accounts through isGuestOrDemoAccount,
                    // whereas the other gated tabs test only the stored guest preference.
                    if(UtilFunctions.isGuestOrDemoAccount()){
                        FirebaseUtils.showLoginPopup(this)
                        return@setOnNavigationItemSelectedListener false
                    }else{
                        // May show the contact-number prompt before switching;
                        // addWhatsAppNumberDialog decides whether it actually appears.
                        addWhatsAppNumberDialog()
                        openFragment(SCREEN.CHAT)
                        setViewPager(SCREEN.CHAT)
                        setAnalyticsData(SCREEN.CHAT)
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.bookmark -> {
                    // Reads the preference on each tap rather than using the cached isGuestUser.
                    if(getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                        FirebaseUtils.showLoginPopup(this)
                        return@setOnNavigationItemSelectedListener false
                    }else{
                        openFragment(SCREEN.BOOKMARK)
                        setViewPager(SCREEN.BOOKMARK)
                        setAnalyticsData(SCREEN.BOOKMARK)
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.question_ans -> {
                    if(getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                        FirebaseUtils.showLoginPopup(this)
                        return@setOnNavigationItemSelectedListener false
                    }else{
                        addWhatsAppNumberDialog()
                        openFragment(SCREEN.QUESTION)
                        setViewPager(SCREEN.QUESTION)
                        setAnalyticsData(SCREEN.QUESTION)
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.other -> {
                    if(getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
                        FirebaseUtils.showLoginPopup(this)
                        return@setOnNavigationItemSelectedListener false
                    }else{
                        openFragment(SCREEN.SETTINGS)
                        setViewPager(SCREEN.SETTINGS)
                        setAnalyticsData(SCREEN.SETTINGS)
                        return@setOnNavigationItemSelectedListener true
                    }

                }
            }
            // Reached only for item ids not handled above; false leaves the selection unchanged.
            false

        }

        // A launch carrying a post id opens that post and does not call getCurrentVersion, so
        // neither the tour nor the membership offer is started from here on that launch.
        if (intent?.extras?.containsKey(FirebaseUtils.PostId) == true) {
            // The value is passed through toString, so a numeric extra arrives as its string form.
            val postId = intent?.extras?.get(FirebaseUtils.PostId)
            UtilFunctions.getPostDetails(
                this,
                postId.toString()
            )
        }else{
            getCurrentVersion()
        }

        // Guests get the login popup; others open SecondLevelActivity with the wishlist label as
        // the OptionClicked extra.
        iv_followers.setOnClickListener {
            if (isGuestUser) {
                FirebaseUtils.showLoginPopup(this)
            } else {
                val intent = Intent(this , SecondLevelActivity ::class.java)
                intent.putExtra("OptionClicked" ,getString(R.string.wishlist))
                startActivity(intent)
            }
        }
        // Notifications are likewise closed to guests.
        iv_notification.setOnClickListener {
            if (isGuestUser) {
                FirebaseUtils.showLoginPopup(this)
            } else {
                startActivity(Intent(this@HomeActivity, NotificationsActivity::class.java))
            }
        }

        // Same pattern as the followers icon, but with the chat label as the OptionClicked extra.
        iv_chat?.setOnClickListener {
            if (isGuestUser) {
                FirebaseUtils.showLoginPopup(this)
            } else {
                val intent = Intent(this , SecondLevelActivity ::class.java)
                intent.putExtra("OptionClicked" ,getString(R.string.chat))
                startActivity(intent)
            }
        }

        // The bonus icon and its click handler are set up only when
        // isUserTypeStudentPermanentAndWorker is true; setBonusIconVisibility later narrows
        // visibility by premium state.
        if(!UtilFunctions.isUserTypeStudentPermanentAndWorker()){
            iv_bonus?.visibility =  View.GONE
        }else{
            iv_bonus?.visibility =  View.VISIBLE
            iv_bonus?.setOnClickListener {
                startActivity(Intent(this , CoinPurchaseActivity ::class.java))
            }
        }
        // Shows the stored group logo, or the default one, before any refresh from the server.
        setGroupLogo()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Location permission is only checked from API 23 upward; on older devices no location
        // lookup starts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setCheckPermissionGoogle()
        }
    }

    /**
     * needToHide true always hides the icon; otherwise it shows only for non-premium users for
     * whom isUserTypeStudentPermanentAndWorker is true. Example: a premium user of that type gets
     * GONE even on the home tab.
     */
    fun setBonusIconVisibility(needToHide: Boolean){
        if(needToHide){
            iv_bonus?.visibility =  View.GONE
        }else{
            if(!UtilFunctions.isPremiumUser(this@HomeActivity,false,false)){
                if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                    iv_bonus?.visibility =  View.VISIBLE
                }else{
                    iv_bonus?.visibility =  View.GONE
                }
            }else{
                iv_bonus?.visibility =  View.GONE
            }
        }
    }

    /**
     * Loads the toolbar icons through AppCompatResources so vector drawables also load on older
     * API levels.
     */
    private fun setVectorIcon(){
        iv_notification?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_bell_notification))
        iv_bonus?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_elite))
        iv_followers?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_heart_fill))
        iv_filter?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_filter_topic))
        iv_chat?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_chat))
    }

    /**
     * Returns true only when it actually starts the tour; callers treat false as the cue to show
     * the one-month membership offer, while a started tour shows that offer from onSequenceFinish.
     */
    fun showTutorial():Boolean{
        // Proceeds only if the tour has not been shown and isUserTypeStudentPermanentAndWorker is
        // true; a user of another type who never saw the tour also gets false.
        if(!getBooleanPreference(AppConstants.HAS_SHOWN_APP_TOUR, false)){
            if(!UtilFunctions.isUserTypeStudentPermanentAndWorker()){
               return false
            }
        }else{
            return false
        }
        // If any required view is missing the tour is not started and HAS_SHOWN_APP_TOUR stays
        // unset, so it is attempted again the next time showTutorial is called.
        val homeBottomTab = bottom_nav_bar.findViewById<View>(R.id.home)
        val chatTab = bottom_nav_bar.findViewById<View>(R.id.question_ans)
        if(bottom_nav_bar == null ||
            homeBottomTab == null ||
            chatTab == null){
                return false
            }

            // Targets play in list order: the five bottom tabs, then the notification, chat, bonus
            // and followers icons, then the first story when one is found, for at most ten steps.
            val sequence = ArrayList<TapTarget>()
                sequence.add(
                    TapTarget.forView(
                        bottom_nav_bar.findViewById(R.id.home),
                        getString(R.string.discover_inro_title),
                        getString(R.string.discover_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
                sequence.add(
                    TapTarget.forView(
                        bottom_nav_bar.findViewById(R.id.question_ans),
                        getString(R.string.discuss_inro_title),
                        getString(R.string.discuss_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
                sequence.add(
                    TapTarget.forView(
                        bottom_nav_bar.findViewById(R.id.chat),
                        getString(R.string.follow_inro_title),
                        getString(R.string.follow_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
                sequence.add(
                    TapTarget.forView(
                        bottom_nav_bar.findViewById(R.id.bookmark),
                        getString(R.string.event_inro_title),
                        getString(R.string.event_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
                sequence.add(
                    TapTarget.forView(
                        bottom_nav_bar.findViewById(R.id.other),
                        getString(R.string.menu_inro_title),
                        getString(R.string.menu_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )


                sequence.add(
                    TapTarget.forView(
                        iv_notification,
                        getString(R.string.notification_inro_title),
                        getString(R.string.notification_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
                sequence.add(
                    TapTarget.forView(
                        iv_chat,
                        getString(R.string.chat_inro_title),
                        getString(R.string.chat_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )


                sequence.add(
                    TapTarget.forView(
                        iv_bonus,
                        getString(R.string.prime_inro_title),
                        getString(R.string.prime_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )

                sequence.add(
                    TapTarget.forView(
                        iv_followers,
                        getString(R.string.interest_inro_title),
                        getString(R.string.interest_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )

            // Skipped when getFirstVisibleItem returns null, for example when no story is fully
            // visible, leaving nine targets.
            getFirstVisibleItem(rv_stories)?.let {
                sequence.add(
                    TapTarget.forView(
                        getFirstVisibleItem(rv_stories),
                        getString(R.string.story_inro_title),
                        getString(R.string.story_inro_description)
                    ).tintTarget(false)
                        .cancelable(false)
                        .dimColor(R.color.black_light)
                        .textColor(R.color.showAllYellowColor)
                        .drawShadow(true)
                )
            }

            val tapTargetSequence = TapTargetSequence(this)
                .targets(sequence)
            // Only a finished sequence records HAS_SHOWN_APP_TOUR and then shows the membership
            // offer; the step and cancel callbacks do nothing.
            tapTargetSequence.listener(object : TapTargetSequence.Listener {
                override fun onSequenceFinish() {
                    setBooleanPreference(AppConstants.HAS_SHOWN_APP_TOUR, true)
                    oneMonthMembershipDialog()
                }

                override fun onSequenceStep(
                    lastTarget: TapTarget,
                    targetClicked: Boolean
                ) {

                }

                override fun onSequenceCanceled(lastTarget: TapTarget) {

                }
            }).start()
        return true
    }

    /**
     * Returns null for layout managers that are not LinearLayoutManager; when no item is fully
     * visible the position passed to findViewByPosition is RecyclerView.NO_POSITION.
     */
    fun getFirstVisibleItem(recyclerView: RecyclerView): View? {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val first: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
            return layoutManager.findViewByPosition(first)
        }
        return null
    }

    /**
     * Replaces frame_layout without adding to the back stack, so back presses never return to an
     * earlier tab and reach onBackPressed instead. Every screen except home hides the story strip,
     * the followers and notification icons and the bonus icon.
     */
    private fun openFragment(tabClicked: SCREEN){
        when (tabClicked){
            SCREEN.HOME -> {
                // Guests never get the story strip made visible here.
                if(!isGuestUser){
                    rv_stories.visibility = View.VISIBLE
                }
                setBonusIconVisibility(false)
                iv_followers?.visibility =  View.VISIBLE
                iv_notification?.visibility =  View.VISIBLE
                // Users for whom isUserTypeStudentPermanentAndWorker is true get HomeFragment;
                // everyone else is routed by stored user type and offered service.
                if(UtilFunctions.isUserTypeStudentPermanentAndWorker()){
                    fragmentTransaction(
                        R.id.frame_layout,
                        FragmentTransType.REPLACE_FRAGMENT,
                        HomeFragment(),
                        isAddToBackStack = false,
                        tag = null
                    )
                }else{
                    val type = SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    val prefs  = getUserPreferenceAccountInfo()

                    // Only USERTYPE_PROF_MENTOR with cached account info can reach
                    // MentorHomeFragment; any other type, or missing account info, falls through
                    // to AccommodationFragment.
                    if (type.equals(AppConstants.USERTYPE_PROF_MENTOR,true) && prefs != null){
                        val service=prefs.data?.service_offered
                        // Any service_offered other than "10", including null, opens
                        // MentorHomeFragment; for example a USERTYPE_PROF_MENTOR account with no
                        // service set gets the mentor home, since null != "10" is true.
                        if(service!="10"){
                            fragmentTransaction(
                                R.id.frame_layout,
                                FragmentTransType.REPLACE_FRAGMENT,
                                MentorHomeFragment(),
                                isAddToBackStack = false,
                                tag = null
                            )

                        }else{
                            fragmentTransaction(
                                R.id.frame_layout,
                                FragmentTransType.REPLACE_FRAGMENT,
                                AccommodationFragment(),
                                isAddToBackStack = false,
                                tag = null
                            )
                        }
                    } else {
                        fragmentTransaction(
                            R.id.frame_layout,
                            FragmentTransType.REPLACE_FRAGMENT,
                            AccommodationFragment(),
                            isAddToBackStack = false,
                            tag = null
                        )
                    }
                }
            }
            // QUESTION, BOOKMARK and CHAT all use QuestionFragment and differ only in the
            // QUESTION_OR_EVENTS argument: QUESTION, EVENTS and SP_FEEDS respectively.
            SCREEN.QUESTION -> {
                rv_stories.visibility = View.GONE
                iv_followers.visibility =  View.GONE
                iv_notification.visibility =  View.GONE
                setBonusIconVisibility(true)
                val bundle = Bundle()
                bundle.putString(AppConstants.QUESTION_OR_EVENTS,AppConstants.QUESTION)
                val fragment = QuestionFragment()
                fragment.arguments = bundle
                fragmentTransaction(
                    R.id.frame_layout,
                    FragmentTransType.REPLACE_FRAGMENT,
                    fragment,
                    isAddToBackStack = false,
                    tag = null
                )
            }
            SCREEN.BOOKMARK -> {
                rv_stories.visibility = View.GONE
                iv_followers.visibility =  View.GONE
                iv_notification.visibility =  View.GONE
                setBonusIconVisibility(true)
                val bundle = Bundle()
                bundle.putString(AppConstants.QUESTION_OR_EVENTS,AppConstants.EVENTS)
                val fragment = QuestionFragment()
                fragment.arguments = bundle
                fragmentTransaction(
                    R.id.frame_layout,
                    FragmentTransType.REPLACE_FRAGMENT,
                    fragment,
                    isAddToBackStack = false,
                    tag = null
                )
            }
            SCREEN.CHAT -> {
                rv_stories.visibility = View.GONE
                iv_followers.visibility =  View.GONE
                iv_notification.visibility =  View.GONE
                setBonusIconVisibility(true)
                val bundle = Bundle()
                bundle.putString(AppConstants.QUESTION_OR_EVENTS,AppConstants.SP_FEEDS)
                val fragment = QuestionFragment()
                fragment.arguments = bundle
                fragmentTransaction(
                    R.id.frame_layout,
                    FragmentTransType.REPLACE_FRAGMENT,
                    fragment,
                    isAddToBackStack = false,
                    tag = null
                )
            }
            SCREEN.SETTINGS -> {
                rv_stories.visibility = View.GONE
                iv_followers.visibility =  View.GONE
                iv_notification.visibility =  View.GONE
                setBonusIconVisibility(true)
                fragmentTransaction(
                    R.id.frame_layout,
                    FragmentTransType.REPLACE_FRAGMENT,
                    SettingsFragment(),
                    isAddToBackStack = false,
                    tag = null
                )
            }
        }
    }

    /**
     * Rebuilds the pager adapter for the chosen screen and reattaches the tab layout; the tab
     * holder is hidden on every screen and only the QUESTION screen shows the filter button.
     */
    private fun setViewPager(tabClicked: SCREEN){
        when (tabClicked){
            SCREEN.HOME -> {
                ll_tablayoutholder.visibility = View.GONE
                ib_filter.visibility = View.GONE
                baseViewPagerAdapter =
                    BaseTabLayoutPagerAdapter(supportFragmentManager, SCREEN.HOME)
            }
            SCREEN.QUESTION -> {
                ll_tablayoutholder.visibility = View.GONE
                ib_filter.visibility = View.VISIBLE
                baseViewPagerAdapter =
                    BaseTabLayoutPagerAdapter(supportFragmentManager, SCREEN.QUESTION)
            }
            SCREEN.CHAT -> {
                ll_tablayoutholder.visibility = View.GONE
                ib_filter.visibility = View.GONE
                baseViewPagerAdapter =
                    BaseTabLayoutPagerAdapter(supportFragmentManager, SCREEN.CHAT)
            }
            SCREEN.BOOKMARK -> {
                ll_tablayoutholder.visibility = View.GONE
                ib_filter.visibility = View.GONE
                baseViewPagerAdapter =
                    BaseTabLayoutPagerAdapter(supportFragmentManager, SCREEN.BOOKMARK)
            }
            SCREEN.SETTINGS -> {
                ll_tablayoutholder.visibility = View.GONE
                ib_filter.visibility = View.GONE
                baseViewPagerAdapter =
                    BaseTabLayoutPagerAdapter(supportFragmentManager, SCREEN.SETTINGS)
            }
        }
        // The adapter is set before setupWithViewPager so the tab layout builds its tabs from the
        // new adapter's pages.
        base_viewpager.adapter = baseViewPagerAdapter
        base_tablayout.setupWithViewPager(base_viewpager)
    }

    /**
     * Maps each tab to its analytics event name; all events are logged against the home screen
     * name.
     */
    private fun setAnalyticsData(tabClicked: SCREEN){
        val eventName = when (tabClicked){
            SCREEN.HOME -> {
                FirEventName.homebtn
            }
            SCREEN.CHAT -> {
                FirEventName.chatbtn
            }
            SCREEN.BOOKMARK -> {
                FirEventName.bookmarkbtn
            }
            SCREEN.QUESTION -> {
                FirEventName.discussionbtn
            }
            SCREEN.SETTINGS -> {
                FirEventName.menubtn
            }
        }
        FirebaseUtils.setAnalytics(this,eventName,FirEventScreen.home)
    }

    /**
     * Records the installed version name in FirebaseUtils.currentAppVersion, then asks the update
     * manager whether a flexible update can start. If the package lookup fails, currentAppVersion
     * becomes null and the update check still runs. When the flow starts, the tour and membership
     * offer are not shown on this launch; otherwise one of them is.
     */
    private fun getCurrentVersion(){
        var pInfo: PackageInfo? = null
        try {
            pInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        FirebaseUtils.currentAppVersion = pInfo?.versionName
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask?.addOnSuccessListener {appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                // Starts the flexible flow with UPDATE_REQUEST_CODE; the tour and offer are
                // skipped in this branch.
                appUpdateManager?.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, UPDATE_REQUEST_CODE )
            } else {
                // A false result means the tour did not start, so the offer shows now; a true
                // result leaves the offer to the tour's finish callback.
                if(!showTutorial()){
                    oneMonthMembershipDialog()
                }
            }
        }
    }

    /**
     * Non-cancelable prompt offering a store update; only its two buttons close it.
     */
    private fun openUpdateDialog() {
        val builder =
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.CustomDialog))
        builder.setView(R.layout.dialog_update_app)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.show()

        // Views are looked up after show because the dialog content is inflated when the dialog is
        // first shown.
        dialog.findViewById<Button>(R.id.bt_not_now)!!.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_update)!!.setOnClickListener {
            try {
                // Opens the store listing through the market scheme; if no app handles it, the
                // exception is swallowed and the dialog stays open.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
                dialog.dismiss()
            } catch (anfe: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Background task that scrapes the public store page for the latest version name and compares
     * it with currentAppVersion on the main thread.
     */
    private inner class GetLatestVersion :
        AsyncTask<String, String, JSONObject>() {

        /**
         * Only the side effect on latestVersion matters: the returned JSONObject is always empty
         * and onPostExecute ignores it. Any exception, including a page with too few elements of
         * that class, leaves latestVersion at its previous value.
         */
        override fun doInBackground(vararg p0: String?): JSONObject {
            try {
                val doc = Jsoup
                    .connect("https://play.google.com/store/apps/details?id=$packageName&hl=en")
                    .get()

                Log.e("doc details", doc.toString())

                latestVersion = doc.getElementsByClass("htlgb")[6].text()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return JSONObject()
        }

        /**
         * An unchanged version, compared ignoring case, leads to the tour or the membership offer;
         * a different one opens the update dialog unless the activity is finishing.
         */
        override fun onPostExecute(jsonObject: JSONObject) {
            super.onPostExecute(jsonObject)
            if (latestVersion.isNullOrEmpty()) {
                return
            }
            // Example: current "1.2" and latest "1.3" differ, so the update dialog opens; a null
            // current version also counts as different, since the nullable equals is true only
            // when both sides are null.
            if (!FirebaseUtils.currentAppVersion.equals(latestVersion, true)) {
                // Avoids showing a dialog on an activity that is closing.
                if (!isFinishing) {
                    openUpdateDialog()
                }
            } else {
                if(!showTutorial()){
                    oneMonthMembershipDialog()
                }
            }

        }
    }

    /**
     * Prompts for a contact number at most once every three days, only for signed-in users with
     * cached account info whose whatsapp_contact is null.
     */
    private fun addWhatsAppNumberDialog(){
        if (canShowWhatsAppPopup()) {
            val info = getUserPreferenceAccountInfo()
            if(info!=null && !isGuestUser) {
                val whatsappNumber = getUserPreferenceAccountInfo()?.data?.whatsapp_contact
                if (whatsappNumber == null) {
                    val builder =
                        AlertDialog.Builder(
                            ContextThemeWrapper(
                                this,
                                R.style.CustomDialog
                            )
                        )
                    builder.setView(R.layout.dialog_enter_whatsapp_number)
                    val dialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setCancelable(false)
                    dialog.show()
                    dialog.findViewById<AppCompatImageView>(R.id.iv_whats)?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            this,
                            R.drawable.ic_whatsapp
                        )
                    )
                    // Both buttons store the current time in LASTWHATSAPP_POPUP, restarting the
                    // three-day wait; the link button also opens UserProfileActivity with
                    // current_page set to 1.
                    dialog.findViewById<Button>(R.id.bt_link)?.setOnClickListener {
                        dialog.dismiss()
                        setLongPreference(
                            AppConstants.LASTWHATSAPP_POPUP,
                            System.currentTimeMillis()
                        )
                        val intent = Intent(this, UserProfileActivity::class.java)
                        intent.putExtra("current_page", 1)
                        startActivity(intent)
                    }
                    dialog.findViewById<Button>(R.id.bt_not_now)?.setOnClickListener {
                        setLongPreference(
                            AppConstants.LASTWHATSAPP_POPUP,
                            System.currentTimeMillis()
                        )
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Counts whole days since the prompt was last answered by integer division by 86,400,000 ms.
     * Example: answered 2.5 days ago gives 216,000,000 ms, which divides to 2, so false; with no
     * stored time the default 0 makes the difference huge and the result true.
     */
    private fun canShowWhatsAppPopup(): Boolean {
        val currentDateTime = System.currentTimeMillis()
        val lastLogin = getLongPreference(AppConstants.LASTWHATSAPP_POPUP, 0)
        val diff = (currentDateTime - lastLogin)
        val days = diff / (1000 * 60 * 60 * 24)
        return days >= 3
    }

    /**
     * Shows the progress dialog, then runs the overload that takes the API service inside a
     * coroutine on the main dispatcher.
     */
    internal fun getUserAccountInfo(){
        setProgressDialogShow()
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getUserAccountInfo(service)
        }
    }

    /**
     * Shows the free one-month offer only to signed-in users with cached account info for whom
     * isUserTypeStudentPermanentAndWorker is true, who have not used has_used_100kOffer and are
     * not premium.
     */
    private fun oneMonthMembershipDialog(){
        val prefs = getUserPreferenceAccountInfo()
        if(prefs != null && !isGuestUser){
            if(UtilFunctions.isUserTypeStudentPermanentAndWorker()){}else{
                return
            }
        }else{
            return
        }
        // A missing has_used_100kOffer counts as not used, so such an account still sees the offer
        // unless it is premium.
        val has100koffer = prefs.data?.has_used_100kOffer ?: false
        if(!has100koffer){
            if(UtilFunctions.isPremiumUser(this@HomeActivity,false,false)){
                return
            }
        }else{
            return
        }

        val builder =
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.CustomDialog))
        // Back and outside taps do not close this dialog; the cancel icon closes it, and the claim
        // button closes it and requests the upgrade.
        builder.setView(R.layout.dialog_one_month_membership)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.show()
        dialog.findViewById<AppCompatImageView>(R.id.iv_cancel)?.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.ic_clear))
        dialog.findViewById<AppCompatImageView>(R.id.iv_cancel)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.bt_claim)?.setOnClickListener {
            dialog.dismiss()
            upgradeMembership()
        }
    }
    /**
     * Shows the progress dialog and sends an Android upgrade request for a subscription_period of
     * 1 with amount 0 through the overload taking the service and model.
     */
    private fun upgradeMembership(){
        setProgressDialogShow()
        val jsonObject =  UpgradeMembershipModel()
        jsonObject.device_type = "Android"
        jsonObject.subscription_period = 1
        jsonObject.subscription_amount = 0f
        jsonObject.subscription_currency = ""
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            upgradeMembership(service,jsonObject)
        }
    }

    /**
     * Sends an account update with has_used_100kOffer set to true; once the cached account info
     * carries that flag, oneMonthMembershipDialog returns early.
     */
    internal fun callAccountInfoAPI(){
        setProgressDialogShow()
        val jsonObject =  AccountRequestModel()
        jsonObject.has_used_100kOffer = true
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            callAccountInfoAPI(service,jsonObject)
        }
    }

    /**
     * Builds the adapter on the first call and attaches it to rv_stories; later calls only call
     * notifyDataSetChanged on the existing adapter without rebuilding it from the list fields.
     */
    internal fun setStoriesAdapter(){
        if(storyAdapter==null){
            storyAdapter =
                MainStoryListAdapter(
                    selfStoriesList,
                    storiesList,
                    this
                )
            rv_stories.adapter = storyAdapter
        }else{
            storyAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Each call starts its own coroutine, so the two calls in onResume run their requests
     * separately and may complete in either order.
     */
    private fun getStories(needToGetSelf:Boolean){
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getStories(needToGetSelf,service)
        }
    }

    /**
     * Shows the bonus bottom sheet unless it was already answered, the user is premium, or
     * isUserTypeStudentPermanentAndWorker is false. Both buttons set CLICKED_BONUS_OFFER, so after
     * either is tapped it never shows again.
     */
    private fun bonusMembershipDialog(){
        if (getBooleanPreference(AppConstants.CLICKED_BONUS_OFFER, false)) {
            return
        }
        if(UtilFunctions.isPremiumUser(this@HomeActivity,false,false)){
            return
        }
        if(UtilFunctions.isUserTypeStudentPermanentAndWorker()){}else{
            return
        }

        val mBottomSheetDialog = BottomSheetDialog(this)
        val sheetView: View =
            LayoutInflater.from(this).inflate(R.layout.claim_bonus_dialog, null)
        val coordinatorLayout: View = sheetView.findViewById(R.id.cl_bottom_sheet)
        // These lookups are not null-checked, so the layout must contain bt_not_now and bt_go for
        // the click setup to succeed.
        sheetView.findViewById<Button>(R.id.bt_not_now).setOnClickListener {
            mBottomSheetDialog.dismiss()
            setBooleanPreference(AppConstants.CLICKED_BONUS_OFFER, true)
        }
        sheetView.findViewById<Button>(R.id.bt_go).setOnClickListener {
            mBottomSheetDialog.dismiss()
            setBooleanPreference(AppConstants.CLICKED_BONUS_OFFER, true)
            // The go button opens WebViewActivity with the upgrade title and a fixed URL.
            val intent =
                Intent(
                    this@HomeActivity,
                    WebViewActivity::class.java
                )
            intent.putExtra(
                AppConstants.webViewTitle,
                getString(R.string.upgrade_membership)
            )
            intent.putExtra(
                AppConstants.webViewURL,
                "https://rzp.io/l/example"
            )
            this@HomeActivity.startActivity(
                intent
            )
        }
        mBottomSheetDialog.setContentView(sheetView)
        // The sheet opens fully expanded, and any drag is set back to expanded, so it cannot be
        // dragged down to close.
        val bottomSheetBehavior = BottomSheetBehavior.from(coordinatorLayout)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        mBottomSheetDialog.show()
    }
    /**
     * Clears the refresh flag first so onResume does not repeat the request. With a group code it
     * fetches the logo through the service overload; without one it clears the stored logo and
     * falls back to the default icon.
     */
    private fun getGroupLogo(){
        FirebaseUtils.needToRefreshGroupLogo = false
        val prefs  = UtilFunctions.getUserPreferenceAccountInfo()
        val groupCode = prefs?.data?.group_code
        if(!groupCode.isNullOrEmpty()){
            val service = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                getGroupLogo(service,groupCode)
            }
        }else{
            setStringPreference(AppConstants.GROUP_LOGO, "")
            setGroupLogo()
        }
    }
    /**
     * An empty or missing stored URL shows ic_logo; otherwise Picasso loads the URL with ic_logo
     * as the error image, and a URL Picasso rejects when building the request also falls back to
     * ic_logo.
     */
    internal fun setGroupLogo(){
        val logoURL = getStringPreference(AppConstants.GROUP_LOGO)
        if(logoURL.isNullOrEmpty()){
            tv_title?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_logo));

        }else{
            try {
                Picasso.get()
                    .load(logoURL)
                    .error(R.drawable.ic_logo)
                    .into(tv_title)
            }catch (exc:java.lang.IllegalArgumentException){
                tv_title?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_logo));
            }
        }
    }
    /**
     * Two presses within TIME_INTERVAL call finishAffinity, closing this activity and those below
     * it in the task with the same affinity. Example: a first press at 10,000 ms fails the test (0
     * + 2000 is not above 10,000), shows the toast and stores 10,000; a second press at 11,500
     * exits, since 12,000 > 11,500.
     */
    override fun onBackPressed() {
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            finishAffinity()
            return
        } else {
            Toast.makeText(this, "Tap back button in order to exit", Toast.LENGTH_SHORT).show()
        }
        mBackPressed = System.currentTimeMillis()
    }

    /**
     * Uses the last known location, which is null when none is cached; the address lookup runs
     * only when the cached account has no location_state.
     */
    fun checkLocation(){
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location : Location? ->
                if(location!=null){
                    val prefs  = getUserPreferenceAccountInfo()
                    val locationState = prefs?.data?.location_state
                    if(locationState.isNullOrEmpty()){
                        getAddressFromLatLng(location.latitude,location.longitude)
                    }
                }
            }
    }
    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero when either
     * permission is missing; for example, fine granted and coarse denied gives -1 and triggers a
     * request. Both the rationale and non-rationale branches request the same two permissions, and
     * when both are already granted it goes straight to checkLocation.
     */
    private fun setCheckPermissionGoogle() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), PERMISSION_ACCESS_FINE_LOCATION
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), PERMISSION_ACCESS_FINE_LOCATION
                    )
                }
            }
        } else {
            checkLocation()
        }
    }
    /**
     * The results follow the order of the requested array, fine then coarse, and the location is
     * read only when both are granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_ACCESS_FINE_LOCATION) {
            if (grantResults.isNotEmpty()) {
                val fine = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val coarse = grantResults[1] == PackageManager.PERMISSION_GRANTED


                if(fine && coarse){
                    checkLocation()
                }
            }
        }
    }
    /**
     * Runs the overload taking the coordinates and the API service inside a coroutine on the main
     * dispatcher.
     */
    private fun getAddressFromLatLng(lat:Double,lng:Double) {
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getAddressFromLatLng(lat,lng,service)
        }

    }

    /**
     * Signed-in users reload both story lists on every resume; the group logo reloads only while
     * FirebaseUtils.needToRefreshGroupLogo is set, and getGroupLogo clears it.
     */
    override fun onResume() {
        super.onResume()
        if(!isGuestUser){
            getStories(true)
            getStories(false)
        }
        if(FirebaseUtils.needToRefreshGroupLogo){
            getGroupLogo()
        }
    }
}
