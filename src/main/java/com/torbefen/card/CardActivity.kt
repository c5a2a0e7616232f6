/*
 * Shows a horizontally paged stack of cards for one listing type taken from the launching intent:
 * user profiles, accommodation messages, universities or a single account. setPagerAdapter picks
 * the adapter and page-change listener for that type, reading the shared lists held in the
 * companion object. The filter button opens a filter screen, and an OK result from it clears the
 * current results and fetches again with the new filter. Fetches are launched on the main
 * dispatcher through GlobalScope and handed to helper calls together with the API service. Ads run
 * alongside paging: an interstitial can appear on every tenth card, and accounts without an active
 * subscription get a watch-video or membership prompt at card 20.
 */
package com.torbefen.card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.torbefen.R
import com.torbefen.accommodation.Message
import com.torbefen.activities.MissingInformationActivity
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.ReportUserRequestModel
import com.torbefen.home.mentor.MentorHomeListRequest
import com.torbefen.home.student.Universities
import com.torbefen.home.student.UniversityFilterActivity
import com.torbefen.home.student.UniversityFilterRequest
import com.torbefen.home.student.UserDetails
import com.torbefen.home.student.UsersListRequestModel
import com.torbefen.purchase.PurchaseActivity
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.activity_card.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CardActivity : BaseActivity() {
    private var mInterstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null
    /**
     * Kept in the companion so the lists outlive a single activity instance. Nothing in this class
     * fills usersList or accommodationList: setPagerAdapter only reads them, and onBackPressed
     * sets all three back to null.
     */
    companion object {
        var usersList: ArrayList<UserDetails>? = null
        var singleUserDetails: UserAccountInfoModel? = null
        var accommodationList: ArrayList<Message>? = null
    }
    var lastPossition = 0
    var type = ""
    private var title = ""
    var pagerAdapter: CardListViewPagerAdapter? = null
    var isLoading = false
    var universitiesList: ArrayList<Universities>? = null
    var isFilterData = false
    var accountInfoModel: UserAccountInfoModel? = null
    private var position = 0
    /**
     * showAds considers every card index divisible by this value, so 0, 10 and 30 qualify, but 20
     * does not while currentLoadedProfiles is 20.
     */
    private val adEveryNProfiles = 10
    /**
     * This is the card index at which loadMoreProfilePopup opens its prompt and at which showAds
     * holds back the interstitial.
     */
    var currentLoadedProfiles = 20
    /**
     * When this is false, the next qualifying interstitial in showAds is skipped and the flag is
     * set back to true, so clearing it suppresses exactly one ad.
     */
    var needToShowInterstitialAd = true
    var isShownDialog = false
    /**
     * These request codes are matched in onActivityResult to tell the three screens' results
     * apart.
     */
    var APPLY_STUDENT_FILTER = 105
    var APPLY_UNIVERSITY_FILTER = 106
    var PURCHASE_SCREEN = 107

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)
        initializeAds()
        setVectorIcon()

        iv_back.setOnClickListener {
            onBackPressed()
        }

        intent.apply {
            // Missing extras fall back to an empty type, an empty title and card index 0. An empty
            // type matches none of the special branches, so setPagerAdapter ends in its user-list
            // branch.
            this@CardActivity.type = getStringExtra(AppConstants.PutExtraKeys.typeKey) ?: ""
            title = getStringExtra(AppConstants.PutExtraKeys.pageTitleKey) ?: ""
            position = getIntExtra(AppConstants.PutExtraKeys.positionKey, 0)
        }

        tv_title.text = title

        // Guests keep accountInfoModel null. That turns getMentorHomeList and getServiceExperts
        // into no-ops and gives the filter button no click handler.
        if (!SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)) {
            accountInfoModel = getUserPreferenceAccountInfo()
            when (type) {
                // All four person types share one filter screen. onActivityResult then routes the
                // refetch by type, and local buddy and professional mentor go through
                // getServiceExperts.
                AppConstants.USERTYPE_COTRAVELLER,  AppConstants.USERTYPE_LOCAL_BUDDY, AppConstants.USERTYPE_PROF_MENTOR, AppConstants.USERTYPE_STUDENT -> {
                    ib_filter.visibility = View.VISIBLE
                    ib_filter.setOnClickListener {
                        val missingInfoIntent = Intent(this, MissingInformationActivity::class.java)
                        missingInfoIntent.putExtra(AppConstants.STUDENT_FILTER, true)
                        missingInfoIntent.putExtra(AppConstants.PutExtraKeys.typeKey, type)
                        startActivityForResult(missingInfoIntent, APPLY_STUDENT_FILTER)
                    }
                }
                AppConstants.TYPE_UNIVERSITY -> {
                    ib_filter.visibility = View.VISIBLE
                    ib_filter.setOnClickListener {
                        val intent = Intent(this, UniversityFilterActivity::class.java)
                        startActivityForResult(intent, APPLY_UNIVERSITY_FILTER)
                    }
                }
            }
        }

        // This must run before setPagerAdapter, because AccountCardPagerAdapter is built from
        // singleUserDetails. For a guest it leaves singleUserDetails null.
        if (type == AppConstants.USERTYPE_SELF) singleUserDetails =
            accountInfoModel
        // Launching on Dispatchers.Main queues the request instead of running it inline, so
        // setPagerAdapter below still sees universitiesList as null.
        if (type == AppConstants.TYPE_UNIVERSITY) getUniversityList()
        setPagerAdapter()
    }


    private fun setVectorIcon() {
        ib_filter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_filter_topic))
        iv_back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
    }

    /**
     * The interstitial is set up for every user, but the rewarded ad and the ads dialog are
     * created only when subscription_active is exactly false. If the stored account info, its data
     * or that field is null, the comparison yields false and neither is created. rewardedAd is
     * reset to null first, so a rerun after a purchase drops a rewarded ad that would otherwise
     * still enable loadMoreProfilePopup.
     */
    private fun initializeAds() {
        mInterstitialAd = UtilFunctions.setupInterstitialAd(this)
        rewardedAd = null
        val showAds = getUserPreferenceAccountInfo()?.data?.subscription_active == false
        if (showAds) {
            rewardedAd = UtilFunctions.createAndLoadRewardedAd(this)
            UtilFunctions.openAdsDialog(this)
        }
    }

    internal fun showResetFilterPopup(isForUniversity: Boolean) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.CustomDialog)
        builder.setView(R.layout.dialog_no_data_filter)
        val mAlertDialog: AlertDialog = builder.create()
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog is not cancellable, so back presses and outside taps don't close it.
        mAlertDialog.setCancelable(false)
        mAlertDialog.show()

        // The default description comes from the layout, and only the university case replaces it.
        if (isForUniversity) {
            mAlertDialog.findViewById<TextView>(R.id.tv_description)!!
                .text = applicationContext.resources.getText(R.string.unfortunately_we_could_not_find_university)
        }

        mAlertDialog.findViewById<Button>(R.id.bt_reset)?.apply {
            setOnClickListener {
                mAlertDialog.dismiss()
                // The stored filter is reset before the refetch, so the request built afterwards
                // reads unfiltered values from FirebaseUtils.
                if (isForUniversity) {
                    FirebaseUtils.resetUniversityFilter()
                    getUniversityList()
                } else {
                    // Users are cleared first so that results fetched from offset 0 don't join the
                    // old filtered cards. The fellow-aspirant path shows no progress dialog here,
                    // unlike the other two.
                    pagerAdapter?.clearUsers()
                    when (type) {
                        AppConstants.USERTYPE_COTRAVELLER -> {
                            FirebaseUtils.resetFellowAspirantFilter()
                            getFellowAspirants(0)
                        }
                        AppConstants.USERTYPE_STUDENT -> {
                            setProgressDialogShow()
                            FirebaseUtils.resetServiceExpFilter()
                            getMentorHomeList(0)
                        }
                        else -> {
                            setProgressDialogShow()
                            FirebaseUtils.resetServiceExpFilter()
                            getServiceExperts(0, type)
                        }
                    }
                }
            }
        }
    }

    internal fun loadMoreProfilePopup(position: Int) {
        // This fires only on index currentLoadedProfiles (20), and only for accounts that got a
        // rewarded ad in initializeAds. At index 19 or 21 nothing happens.
        if (position == currentLoadedProfiles && rewardedAd != null) {
            val builder: androidx.appcompat.app.AlertDialog.Builder =
                androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialog)
            builder.setView(R.layout.dialog_watch_video)
            val mAlertDialog: androidx.appcompat.app.AlertDialog = builder.create()
            mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mAlertDialog.setCancelable(false)
            mAlertDialog.show()

            mAlertDialog.findViewById<ImageView>(R.id.iv_cancel)!!
                .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear))

            // The watch button is removed unless the remote flag equals "Y", which leaves only
            // cancel and membership.
            if (FirebaseUtils.isNeedToShowAds != "Y") mAlertDialog.findViewById<TextView>(
                R.id.bt_watch
            )!!.visibility = View.GONE

            mAlertDialog.findViewById<ImageView>(R.id.iv_cancel)!!.setOnClickListener {
                mAlertDialog.dismiss()
                // Each way out of the prompt, except a premium user's membership tap, moves the
                // pager back to index currentLoadedProfiles - 1, which is 19.
                viewPager.currentItem = currentLoadedProfiles - 1
            }

            mAlertDialog.findViewById<TextView>(R.id.bt_watch)!!.setOnClickListener {
                mAlertDialog.dismiss()
                viewPager.currentItem = currentLoadedProfiles - 1
                showRewardedAd()
            }

            mAlertDialog.findViewById<Button>(R.id.bt_membership)!!.setOnClickListener {
                mAlertDialog.dismiss()
                // Only non-premium users are sent on, and the purchase screen is opened for a
                // result so that PURCHASE_SCREEN reruns initializeAds. A premium user is left on
                // the current card.
                if (!UtilFunctions.isPremiumUser(this, needToOpenPurchase = false, needToshowBackButton = true)) {
                    viewPager.currentItem = currentLoadedProfiles - 1
                    startActivityForResult(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        ).apply {
                            putExtra(AppConstants.ACTIVE_BACK_BUTTON, true)
                        }, PURCHASE_SCREEN
                    )
                }
            }
        }
    }

    internal fun showAds(position: Int) {
        // As a worked case, position 10 shows a loaded interstitial, position 20 is skipped
        // because it equals currentLoadedProfiles, and position 15 fails the modulo test.
        if (position % adEveryNProfiles == 0) {
            if (mInterstitialAd != null && position != currentLoadedProfiles) {
                if (!needToShowInterstitialAd) {
                    needToShowInterstitialAd = true
                } else {
                    if (mInterstitialAd?.isLoaded == true) {
                        mInterstitialAd?.show()
                        // An interstitial can be shown only once, so a fresh one is set up right
                        // away for the next qualifying card.
                        mInterstitialAd = UtilFunctions.setupInterstitialAd(this)
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.")
                    }
                }
            }
        }
    }


    private fun showRewardedAd() {

        if (rewardedAd?.isLoaded == true) {
            val activityContext: Activity = this
            rewardedAd?.show(activityContext, RewardCardCallback(this)
            )
        } else {
            // This covers a rewarded ad that is still loading or failed to load. By this point the
            // user has already been moved back one card.
            Toast.makeText(this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
        }

    }

    // set the pager adapter
    internal fun setPagerAdapter() {
        // For accommodation and user lists, the adapter is created only when the companion list is
        // non-null. Otherwise pagerAdapter keeps its previous value, which is null on the first
        // call, and the pager gets no adapter. The account branch registers no page-change
        // listener.
        when {
            type == AppConstants.USERTYPE_SELF || type == AppConstants.USERTYPE_OTHER -> {
                pagerAdapter = AccountCardPagerAdapter(this, singleUserDetails, type)
            }
            type == AppConstants.TYPE_ACCOMMODATION -> {
                accommodationList?.let {
                    pagerAdapter = MessageCardPagerAdapter(this, it, type)
                }
                viewPager?.addOnPageChangeListener(AccommodationPageChangeListener(this))
            }
            type == AppConstants.TYPE_UNIVERSITY -> {
                pagerAdapter = UniversityCardPagerAdapter(this, universitiesList, type)
                viewPager?.addOnPageChangeListener(CardPageChangeListener(this))
            }
            else -> {
                usersList?.let {
                    pagerAdapter = UserCardPagerAdapter(
                        this,
                        it,
                        type
                    )
                }
                viewPager?.addOnPageChangeListener(UserCardPageChangeListener(this))
            }
        }
        // Side padding of 48 px with clipping turned off lets neighbouring cards show at the
        // edges, and the 20 px page margin separates them. Both values are raw pixels, not dp.
        viewPager.clipToPadding = false
        viewPager.setPadding(48, 0, 48, 0)
        viewPager.pageMargin = 20
        viewPager.adapter = pagerAdapter
        pagerAdapter?.notifyDataSetChanged()
        // The pager opens at the card index from the intent, or 0 when none was passed.
        viewPager.currentItem = position
    }

    internal fun reportUser(reportUserRequestModel: ReportUserRequestModel) {
        // Progress is shown here, before the report call, which the launched coroutine runs later
        // on the main thread.
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            sendReportUser(apiService, reportUserRequestModel, this@CardActivity)
        }
    }

    // Get mentor list
    internal fun getMentorHomeList(offset: Int) {
        val mentorHomeListRequest = MentorHomeListRequest()
        // For a guest or missing account nothing is sent, because building the request and
        // launching it both sit inside this let.
        accountInfoModel?.let { currentAccount ->
            val offeredServices = currentAccount.data?.service_offered.toString().trim()
            currentAccount.apply {
                mentorHomeListRequest.apply {
                    service_at_city = data?.service_at_city
                    service_at_country = data?.service_at_country
                    service_at_province = data?.service_at_province
                    buddy_type = data?.role_type
                    service_offered = offeredServices
                    // Results are requested ten at a time. offset is the caller's starting
                    // position, which is 0 after any filter change or reset.
                    count = 10
                    this.offset = offset
                    sex = FirebaseUtils.serviceExpFilteredGender
                    age = FirebaseUtils.serviceExpFilteredAge
                    origin = FirebaseUtils.serviceExpFilteredNationality
                    languages = FirebaseUtils.serviceExpFilteredLanguage
                    first_name = FirebaseUtils.serviceExpFilteredFName
                    last_name = FirebaseUtils.serviceExpFilteredLName
                    group_code = data?.group_code
                }
        // Professional mentors are matched on all their service countries
            if(SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR,true)){
                // When service_at_countries is null or empty, this falls back to a one-item list
                // holding service_at_country, or an empty string if that is also null.
                mentorHomeListRequest.service_at_countries =
                    if (data?.service_at_countries.isNullOrEmpty()) arrayListOf(
                        data?.service_at_country ?: ""
                    ) else data?.service_at_countries
            }

            }
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getMentorHomeList(apiService, mentorHomeListRequest)
        }
    }
    }


    internal fun getServiceExperts(
        offset: Int,
        type: String
    ) {
        accountInfoModel?.let {
            val currentAccount = it
            // Only the first entry of services is sent. With a null or empty list the value is an
            // empty string.
            val offeredServices = if ((currentAccount.data?.services?.size ?: 0) > 0) {
                currentAccount.data?.services?.get(0).toString().trim()
            } else {
                ""
            }
            // Arrival fields default to empty strings, while email and group_code are passed on as
            // they are, possibly null.
            val arrivalCountry = currentAccount.data?.arrival_country ?: ""
            val arrivalCity = currentAccount.data?.arrival_city ?: ""
            val arrivalProvince = currentAccount.data?.arrival_province ?: ""
            val usersListRequestModel = UsersListRequestModel(
                currentAccount.data?.email,
                arrivalCountry,
                type,
                arrivalCity,
                arrivalProvince,
                offeredServices,
                10,
                offset,
                FirebaseUtils.serviceExpFilteredGender,
                FirebaseUtils.serviceExpFilteredAge,
                FirebaseUtils.serviceExpFilteredNationality,
                FirebaseUtils.serviceExpFilteredLanguage,
                FirebaseUtils.serviceExpFilteredFName,
                FirebaseUtils.serviceExpFilteredLName,
                currentAccount.data?.group_code
            )
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                getServiceExperts(apiService, usersListRequestModel)
            }
        }
    }

    // Get all co-travelling aspirant list
    internal fun getFellowAspirants(offset: Int) {
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getFellowAspirants(apiService,offset)
        }
    }

    /**
     * Unlike getFellowAspirants, this method shows the progress dialog itself.
     */
    internal fun getAccommodationList(offset: Int) {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getAccommodationList(apiService, offset)
        }
    }

    private fun getUniversityList() {
        // The list is reset to null before every fetch, including fetches after a filter change.
        universitiesList = null
        setProgressDialogShow()
        // The course code is the text inside the parentheses of the filtered course
        val filteredSubjectCourse = FirebaseUtils.universityFilteredCourse
        var filteredCourseText = ""
        // For example, a filtered course of Computer Science (cs) gives CS. A course that is empty
        // or has no opening parenthesis sends an empty course.
        if (filteredSubjectCourse.isNotEmpty()) {
            if (filteredSubjectCourse.contains("(")) {
                val startIndex = filteredSubjectCourse.indexOf("(")
                val endIndex = filteredSubjectCourse.indexOf(")")
                filteredCourseText = filteredSubjectCourse.substring(startIndex + 1, endIndex).toUpperCase()
            }
        }

        val universityFilterRequest = UniversityFilterRequest().apply {
            course = filteredCourseText
            university_type = FirebaseUtils.universityFilteredUniType
            scholarship = FirebaseUtils.universityFilteredScholarship
            gre = FirebaseUtils.universityFilteredGRE
            gmat = FirebaseUtils.universityFilteredGMAT
            ielts = FirebaseUtils.universityFilteredIELTS
            toefl = FirebaseUtils.universityFilteredTOEFL
            pte = FirebaseUtils.universityFilteredPTE
        }

        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            fetchUniversityList(apiService, universityFilterRequest, this@CardActivity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                APPLY_STUDENT_FILTER -> {
                    // For a student filter, the shared refresh flag and isFilterData are raised,
                    // the old cards are cleared, and the list is fetched again from offset 0 for
                    // the current type.
                    FirebaseUtils.needToRefreshHomeList = true
                    isFilterData = true
                    setProgressDialogShow()
                    pagerAdapter?.clearUsers()
                    when (type) {
                        AppConstants.USERTYPE_COTRAVELLER -> getFellowAspirants(0)
                        AppConstants.USERTYPE_STUDENT -> getMentorHomeList(0)
                        else -> getServiceExperts(0,type)
                    }
                }
                // getUniversityList shows its own progress dialog, so none is shown here.
                APPLY_UNIVERSITY_FILTER -> getUniversityList()
                PURCHASE_SCREEN -> {
                    // After a purchase, ads are re-evaluated so a new subscription removes the
                    // rewarded prompt.
                    initializeAds()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The shared lists are cleared only on back. Other ways of finishing this activity leave
        // them in the companion object.
        usersList = null
        singleUserDetails = null
        accommodationList = null
        finish()
    }
}
