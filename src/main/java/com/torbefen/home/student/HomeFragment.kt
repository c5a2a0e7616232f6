/*
 * Builds the student home screen: a greeting, rows of user cards in three sections, a list of
 * feature banners, a rotating ad pager and an admin banner, with guests and signed-in users on
 * separate paths. onViewCreated reads the guest flag and then calls initView, which starts the
 * network loads. Each load stores its result in a FirebaseUtils global and calls checkIfDataExist,
 * and setDataToAdapter then rebuilds every section from those globals. isFirstTimeLoading decides
 * whether a render also triggers callAllApi. Terms dialogs, stored as integer preferences, gate
 * opening the card screen.
 */
package com.torbefen.home.student

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.torbefen.R
import com.torbefen.activities.ExamPreparationActivity
import com.torbefen.activities.ImportantLinksActivity
import com.torbefen.activities.SecondLevelActivity
import com.torbefen.activities.ServiceProviderActivity
import com.torbefen.activities.WebViewActivity
import com.torbefen.base.BaseFragment
import com.torbefen.card.CardActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator
import retrofit2.HttpException

@Suppress("DEPRECATION")
class HomeFragment : BaseFragment() {

    /**
     * Account data loaded in initView for signed-in users and read by callAllApi,
     * getServiceExperts, getFellowAspirants and setListeners; it stays null for guests, so those
     * requests and the mentor count fall back to empty values.
     */
    var accountInfoModel: UserAccountInfoModel? = null
    var basicBannerAdapter: BasicBannersAdapter? = null
    /**
     * Read once in onViewCreated; click handlers read it at tap time to send guests to
     * FirebaseUtils.showLoginPopup instead of opening a screen.
     */
    var isGuestUser = false
    /**
     * Stays true until a render receives at least one non-null list; while true, checkIfDataExist
     * calls callAllApi and the request methods show the progress dialog.
     */
    var isFirstTimeLoading = true
    var serviceExpertHeader = ""
    /**
     * These three lists are kept parallel by addBasicBannerData, so index i of each describes the
     * same banner; the click handler finds the banner by matching the title at the tapped index.
     */
    var basicBannersTitle: ArrayList<String> = ArrayList()
    var basicBannersDescription: ArrayList<String> = ArrayList()
    var basicBannersImages: ArrayList<Int> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read before initView runs, because initView picks the guest or member branch from this
        // value.
        isGuestUser = SharedPrefsUtils.getBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER, false)
        setVectorIcon()
        initView()
    }

    /**
     * Sets the vector icons from code.
     */
    private fun setVectorIcon() {
        // Runs from onViewCreated, where view is already set; the !! asserts that the inflated
        // layout contains each of these ids.
        view?.findViewById<ImageView>(R.id.iv_service_experts)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_qmark) }
        )
        view?.findViewById<ImageView>(R.id.iv_senior)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_qmark) }
        )
        view?.findViewById<ImageView>(R.id.iv_info_fellow)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_qmark) }
        )
        // No posts
        view?.findViewById<AppCompatImageView>(R.id.iv_no_post)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_no_posts) }
        )

        // The header link is gated by the guest flag at tap time, so a guest gets the login prompt
        // instead of the provider screen.
        view?.findViewById<TextView>(R.id.tv_change_service_experts)?.setOnClickListener {
            if (isGuestUser) {
                FirebaseUtils.showLoginPopup(activity)
            } else {
                startActivity(Intent(activity, ServiceProviderActivity::class.java))
            }
        }
    }

    private fun initView() {

        // Guests get a reduced screen: both promo banners are hidden, sample users are loaded
        // instead of the personalised lists, and pull-to-refresh reloads only the sample users.
        if (isGuestUser) {
            view?.findViewById<AppCompatImageView>(R.id.iv_admin_banner)?.visibility = View.GONE
            view?.findViewById<AppCompatImageView>(R.id.iv_collegepond_banner)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_collegepond_title)?.visibility = View.GONE
            serviceExpertHeader = getString(R.string.suggested_service_experts)
            view?.findViewById<TextView>(R.id.tv_text1)?.text =
                getString(R.string.start_exploring) + ", " + getString(R.string.guest) + "!"
            getSampleUsersApi()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.setOnRefreshListener {
                getSampleUsersApi()
            }
            // Shown every time the view is created for a guest, so returning to this fragment
            // shows the register prompt again.
            guestUserDialog()
        } else {
            // Loaded before checkIfDataExist, because callAllApi uses it to decide whether to
            // request the mentor list and to fill the request filters.
            accountInfoModel = getUserPreferenceAccountInfo()
            serviceExpertHeader = getString(R.string.suggested_service_experts)
            view?.findViewById<TextView>(R.id.tv_text1)?.text =
                getString(R.string.start_exploring) + ", " + (getUserPreferenceAccountInfo()?.data?.first_name ?: "") + "!"
            checkIfDataExist()
            // The info request is made only while FirebaseUtils.currentUser is null; once it is
            // set, later view creations skip it.
            if (FirebaseUtils.currentUser == null) {
                callGetInfoApi()
            }
            // Members refresh through callAllApi, which clears the cached lists and requests them
            // all again.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!.setOnRefreshListener {
                callAllApi()
            }
        }
        // The ads section depends on a global ad list filled elsewhere; with no ads the section is
        // hidden and showBannerAds is never called.
        if (FirebaseUtils.allAdsDataHome != null && FirebaseUtils.allAdsDataHome.isNotEmpty()) {
            showBannerAds()
        } else {
            // hide ads section if there is no value
            view?.findViewById<RelativeLayout>(R.id.rl_banners_ads)?.visibility = View.GONE
        }
        setListeners()
    }

    private fun guestUserDialog() {
        // requireContext throws if the fragment is not attached, so this must only run while the
        // view exists, as it does from initView.
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.guest_user_information_detail)
            .setPositiveButton(R.string.register, DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
                FirebaseUtils.startLoginScreen(activity)
            })
            .setNegativeButton(R.string.keep_scrolling, DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
            })
        builder.create().show()
    }

    /**
     * Get all APIs values that are displayed on home screen
     * */
    fun callAllApi() {
        // Clearing the caches first means that renders made while the new replies arrive show only
        // lists that have already been reloaded; clearing importantLinks also drops the housing
        // banner until the links are loaded again.
        FirebaseUtils.seniourBuddyListResponseGlobal = null
        FirebaseUtils.studentListResponseGlobal = null
        FirebaseUtils.listFellowAspirantsGlobal = null
        FirebaseUtils.importantLinks = null
        getServiceBanner()
        // The mentor list is requested only when the account lists at least one service; for
        // example, with zero services only the local buddy list and the fellow aspirants are
        // fetched.
        val size = accountInfoModel?.data?.services?.size ?: 0
        if (size > 0) {
            getServiceExperts(AppConstants.USERTYPE_PROF_MENTOR.trim())
        }
        getServiceExperts(AppConstants.USERTYPE_LOCAL_BUDDY.trim())
        getFellowAspirants()
        // The refresh spinner is cleared as soon as the requests are launched, not when their
        // replies arrive.
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing!!) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!.isRefreshing = false
        }
    }

    /**
     * change service expert header
     */
    private fun changeServiceExpHeader() {
        // initView sets this title before the first render; this keeps it for later renders.
        serviceExpertHeader = getString(R.string.suggested_service_experts)
        // Called at the end of every setDataToAdapter, so the section title is written again after
        // each rebuild.
        view?.findViewById<TextView>(R.id.tv_service_experts)?.text = serviceExpertHeader
    }

    /**
     * Show the globally stored lists and load them from the APIs on first load
     */
    internal fun checkIfDataExist() {
        // The globals are passed in the order student, senior buddy, fellow aspirant, which
        // setDataToAdapter maps to the local mentor, service expert and fellow aspirant sections.
        setDataToAdapter(
            FirebaseUtils.studentListResponseGlobal, FirebaseUtils.seniourBuddyListResponseGlobal,
            FirebaseUtils.listFellowAspirantsGlobal
        )
        // On the first load this also starts the requests, and each reply calls back here to
        // render again; once a render has set isFirstTimeLoading to false, later calls only
        // render.
        if (isFirstTimeLoading) {
            callAllApi()
        }
    }

    /**
     * All layouts, visibilities are managed in this function
     */
    internal fun setDataToAdapter(
        studentList: java.util.ArrayList<UserDetails>?,
        seniourBuddyList: java.util.ArrayList<UserDetails>?,
        felloAspirantList: java.util.ArrayList<UserDetails>?
    ) {

        // Every section is hidden and the banner lists are emptied first, so each call rebuilds
        // the screen from its arguments alone and a list that has become null or empty leaves its
        // section hidden.
        view?.findViewById<RelativeLayout>(R.id.rl_service_experts)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.rl_local_mentors)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.rl_fellow_aspirants)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_admin_banner)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_collegepond_banner)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tv_collegepond_title)?.visibility = View.GONE

        view?.findViewById<RecyclerView>(R.id.rv_basic_banners)?.visibility = View.GONE
        basicBannersTitle.clear()
        basicBannersDescription.clear()
        basicBannersImages.clear()

        // only for students
        if (UtilFunctions.isUserStudent()) {
            // Banner order depends on the user: a student with important links gets six banners
            // (exam preparation, universities, housing, information, video, quiz), while a
            // non-student without links gets only the last three.
            addBasicBannerData(
                resources.getString(R.string.exam_preparation),
                resources.getString(R.string.exam_preparation_des),
                R.drawable.exam_preparation_banner
            )
            addBasicBannerData(
                resources.getString(R.string.explore_universities),
                resources.getString(R.string.explore_universities_description),
                R.drawable.university_img
            )
        }
        // add this section if there is important links
        if (FirebaseUtils.importantLinks != null && FirebaseUtils.importantLinks.message.websites.size > 0) {
            addBasicBannerData(
                resources.getString(R.string.explore_housing_options),
                resources.getString(R.string.explore_housing_options_description),
                R.drawable.sample_acco_img
            )
        }

        // common
        addBasicBannerData(
            resources.getString(R.string.information),
            resources.getString(R.string.information_description),
            R.drawable.update_img
        )
        addBasicBannerData(
            resources.getString(R.string.video_banner_title),
            resources.getString(R.string.video_banner_description),
            R.drawable.video_banner
        )
        addBasicBannerData(
            resources.getString(R.string.quiz_banner_title),
            resources.getString(R.string.quiz_banner_description),
            R.drawable.quiz_banner
        )

        // Any non-empty list hides ll_no_data; this method never makes it visible again, so when
        // every list is empty its earlier state decides what is shown.
        if (studentList != null && studentList.size > 0) {
            view?.findViewById<LinearLayout>(R.id.ll_no_data)!!.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.rl_local_mentors)!!.visibility = View.VISIBLE
            isFirstTimeLoading = false
            // The student list fills the local mentors section, with the local buddy type passed
            // on to the card screen.
            createXmlElements(
                studentList,
                view?.findViewById(R.id.ll_senior_buddies)!!,
                AppConstants.USERTYPE_LOCAL_BUDDY,
                getString(R.string.senior_buddies_local_mentors),
                view?.findViewById(R.id.bt_show_local)!!
            )
        }

        if (seniourBuddyList != null && seniourBuddyList.size > 0) {
            view?.findViewById<RelativeLayout>(R.id.rl_service_experts)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.ll_no_data)?.visibility = View.GONE
            isFirstTimeLoading = false
            // The senior buddy list fills the service expert section and uses serviceExpertHeader
            // as its page title.
            createXmlElements(
                seniourBuddyList,
                view?.findViewById(R.id.ll_service_experts)!!,
                AppConstants.USERTYPE_PROF_MENTOR,
                serviceExpertHeader,
                view?.findViewById(R.id.bt_show_service)!!
            )
        }

        if (felloAspirantList != null && felloAspirantList.size > 0) {
            view?.findViewById<LinearLayout>(R.id.ll_no_data)?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.rl_fellow_aspirants)?.visibility = View.VISIBLE
            isFirstTimeLoading = false
            createXmlElements(
                felloAspirantList,
                view?.findViewById(R.id.ll_fellow_aspirants)!!,
                AppConstants.USERTYPE_COTRAVELLER,
                getString(R.string.fellow_aspirants),
                view?.findViewById(R.id.bt_show_fello)!!
            )
        }
        // show this section only where there is data
        if (view?.findViewById<LinearLayout>(R.id.ll_no_data)?.visibility == View.GONE) {
            // The banner list and the university banner are shown only when some section has data,
            // which is judged by ll_no_data having been hidden above or earlier.
            view?.findViewById<RecyclerView>(R.id.rv_basic_banners)?.visibility = View.VISIBLE
            // show university image
            view?.findViewById<AppCompatImageView>(R.id.iv_collegepond_banner)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tv_collegepond_title)?.visibility = View.VISIBLE
            basicBannerAdapter = BasicBannersAdapter(
                basicBannersTitle,
                basicBannersDescription,
                basicBannersImages,
                context
            ) {
                // it is the tapped position; because the titles are compared with resource
                // strings, a new banner needs a matching branch here or taps on it do nothing.
                if (basicBannersTitle[it] == resources.getString(R.string.explore_universities)) {
                    // start university activity
                    if (isGuestUser) {
                        FirebaseUtils.showLoginPopup(activity)
                    } else {
                        // The university screen is opened through openCardActivity with a null
                        // list; the university type skips both terms checks.
                        openCardActivity(null, 0, AppConstants.TYPE_UNIVERSITY, AppConstants.TYPE_UNIVERSITY)
                    }
                } else if (basicBannersTitle[it] == resources.getString(R.string.explore_housing_options)) {
                    // Housing websites (the links list) or the accommodation list.
                    selectAccommodationDialog()
                } else if (basicBannersTitle[it] == resources.getString(R.string.information)) {
                    if (isGuestUser) {
                        FirebaseUtils.showLoginPopup(activity)
                    } else {
                        // Second level activity
                        val intent = Intent(activity, SecondLevelActivity::class.java)
                        intent.putExtra(
                            "OptionClicked",
                            getString(R.string.updates)
                        )
                        startActivity(intent)
                    }
                } else if (basicBannersTitle[it] == resources.getString(R.string.exam_preparation)) {
                    if (isGuestUser) {
                        FirebaseUtils.showLoginPopup(activity)
                    } else {
                        // Exam prep activity
                        setAnalytics(AppConstants.FirEventName.examPreparation)
                        val intent = Intent(context, ExamPreparationActivity::class.java)
                        activity?.startActivity(intent)
                    }
                } else if (basicBannersTitle[it] == resources.getString(R.string.video_banner_title)) {
                    if (isGuestUser) {
                        FirebaseUtils.showLoginPopup(activity)
                    } else {
                        // Second level activity
                        val intent = Intent(activity, SecondLevelActivity::class.java)
                        intent.putExtra(
                            "OptionClicked",
                            getString(R.string.video_banner_title)
                        )
                        startActivity(intent)
                    }
                } else if (basicBannersTitle[it] == resources.getString(R.string.quiz_banner_title)) {
                    if (isGuestUser) {
                        FirebaseUtils.showLoginPopup(activity)
                    } else {
                        // Second level activity
                        val intent = Intent(activity, SecondLevelActivity::class.java)
                        intent.putExtra(
                            "OptionClicked",
                            getString(R.string.quiz_banner_title)
                        )
                        startActivity(intent)
                    }
                }
            }
            view?.findViewById<RecyclerView>(R.id.rv_basic_banners)!!.adapter = basicBannerAdapter
        }
        // An empty but non-null list still ends the first load, so checkIfDataExist stops calling
        // callAllApi even when the server returned no users.
        if (isFirstTimeLoading && (studentList != null || seniourBuddyList != null || felloAspirantList != null)) {
            isFirstTimeLoading = false
        }

        changeServiceExpHeader()
        // Always place it on top
        view?.findViewById<NestedScrollView>(R.id.sv_main)?.post {
            view?.findViewById<NestedScrollView>(R.id.sv_main)?.smoothScrollTo(0, 0)
        }
    }

    /**
     * Appends to all three lists together to keep their indices aligned.
     */
    private fun addBasicBannerData(title: String, description: String, image: Int) {
        basicBannersTitle.add(title)
        basicBannersDescription.add(description)
        basicBannersImages.add(image)
    }

    private fun setListeners() {
        // The three info icons open the same dialog layout, each with its own message and category
        // icon.
        view?.findViewById<ImageView>(R.id.iv_info_fellow)?.setOnClickListener {
            openInfoDialog(
                getString(R.string.no_data_string_fellow_mentors),
                R.drawable.ic_user_newstudent
            )
        }
        view?.findViewById<ImageView>(R.id.iv_service_experts)?.setOnClickListener {
            openInfoDialog(
                getString(R.string.no_data_string_service_string),
                R.drawable.ic_user_serviceprovider
            )
        }
        view?.findViewById<ImageView>(R.id.iv_senior)?.setOnClickListener {
            openInfoDialog(
                getString(R.string.no_data_senior_mentors),
                R.drawable.ic_user_seniorstudent
            )
        }
        // ask for admin premium
        val url = if (accountInfoModel?.data?.subscription_active == true) { // if premium
            view?.findViewById<AppCompatImageView>(R.id.iv_admin_banner)
                ?.setImageResource(R.drawable.admin_banner_premium)
            "https://payments.example/l/premium" // premium
        } else {
            view?.findViewById<AppCompatImageView>(R.id.iv_admin_banner)
                ?.setImageResource(R.drawable.admin_banner_free)
            "https://payments.example/l/basic" // free
        }
        view?.findViewById<AppCompatImageView>(R.id.iv_admin_banner)?.setOnClickListener {
            setAnalytics(AppConstants.FirEventName.adminSupportBanner)
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(AppConstants.webViewTitle, context?.getString(R.string.admin_support))
            intent.putExtra(AppConstants.webViewURL, url)
            startActivity(intent)
        }

        view?.findViewById<AppCompatImageView>(R.id.iv_collegepond_banner)?.setOnClickListener {
            setAnalytics(AppConstants.FirEventName.collegePondBanner)
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(AppConstants.webViewTitle, context?.getString(R.string.collegepond))
            intent.putExtra(AppConstants.webViewURL, "https://college-partner.example/unidirect/")
            startActivity(intent)
        }
    }

    /**
     * used to open info popup
     */
    private fun openInfoDialog(message: String, resousrceId: Int) {
        // The themed wrapper applies the custom dialog style to the builder and to every view the
        // dialog inflates.
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.CustomDialog)
        )
        builder.setView(R.layout.dialog_info_student_home)
        val dialog = builder.create()
        // The title feature must be requested before the dialog's content is installed, so it
        // comes before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        // The dialog's views exist only after show, so the lookups must follow it; the !! asserts
        // that the layout has these ids.
        dialog.findViewById<TextView>(R.id.tv_message)!!.text = message
        dialog.findViewById<ImageView>(R.id.im_category_icon)!!.setImageResource(resousrceId)
        dialog.findViewById<Button>(R.id.btn_dismiss)!!.setOnClickListener { dialog.dismiss() }
    }

    private fun getServiceExperts(type: String) {
        // The progress dialog appears only during the first load; refreshes and later renders load
        // without it.
        if (isFirstTimeLoading) {
            setProgressDialogShow() // Show this dialog on start
        }
        accountInfoModel?.let {
            // build the request with the filter values
            val size = it.data?.services?.size ?: 0
            // The request takes its location and email from the cached account, using empty
            // strings for missing values, and its filters from the FirebaseUtils filter globals,
            // so filters set elsewhere narrow this list too.
            val model = UsersListRequestModel(
                it.data?.email?.trim() ?: "",
                it.data?.arrival_country?.trim() ?: "",
                type,
                it.data?.arrival_city?.trim() ?: "",
                it.data?.arrival_province?.trim() ?: "",
                if (size > 0) it.data?.services?.get(0).toString().trim() else "",
                10,
                0,
                FirebaseUtils.serviceExpFilteredGender,
                FirebaseUtils.serviceExpFilteredAge,
                FirebaseUtils.serviceExpFilteredNationality,
                FirebaseUtils.serviceExpFilteredLanguage,
                FirebaseUtils.serviceExpFilteredFName,
                FirebaseUtils.serviceExpFilteredLName,
                it.data?.group_code
            )
            val service = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                // The reply is handled by the four-argument getServiceExperts overload, which
                // receives this fragment so it can update the screen.
                getServiceExperts(service, model, this@HomeFragment, type)
            }
        }
    }

    private fun getFellowAspirants() {
        if (isFirstTimeLoading) {
            setProgressDialogShow() // Show this dialog on start
        }
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            // True only when the cached account has a non-empty arrival province; a null account
            // or province gives false.
            val isFromAgent = accountInfoModel?.data?.arrival_province?.isNotEmpty() == true
            val request = service.getStudentCoTravellers(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                10,
                0,
                isFromAgent,
                FirebaseUtils.studentFilteredAge,
                FirebaseUtils.studentFilteredVisaStatus,
                FirebaseUtils.studentFilteredUniversity,
                FirebaseUtils.studentFilteredLanguage,
                FirebaseUtils.studentFilteredGender,
                FirebaseUtils.studentFilteredNationality,
                FirebaseUtils.studentFilteredProvince,
                FirebaseUtils.studentFilteredCity,
                FirebaseUtils.studentFilteredMonth,
                FirebaseUtils.studentFilteredYear,
                UtilFunctions.getUserTypeToPass(context),
                FirebaseUtils.studentFilteredFName,
                FirebaseUtils.studentFilteredLName,
                accountInfoModel?.data?.group_code
            )
            try {
                // Both the HTTP failure and any other failure hide the progress dialog, so it is
                // never left showing after an error.
                val responseData = request.await()
                setProgressDialogHide()
                if (responseData.message != null) {
                    if (responseData.status) {
                        // store the aspirants in the global list
                        FirebaseUtils.listFellowAspirantsGlobal = responseData.message!!.aspirants
                        FirebaseUtils.fellowAspirantCount = responseData.message!!.count
                        checkIfDataExist()
                    } else {
                        // A reply that reports failure, or that has no message, hides only the
                        // fellow aspirant section and leaves the cached list unchanged.
                        view?.findViewById<RelativeLayout>(R.id.rl_fellow_aspirants)?.visibility = View.GONE
                    }
                } else {
                    // hide the fellow aspirants section
                    view?.findViewById<RelativeLayout>(R.id.rl_fellow_aspirants)?.visibility = View.GONE
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
                e.printStackTrace()
                Log.d("droidTest", "e 1 :: " + e.message())
            } catch (e: Throwable) {
                setProgressDialogHide()
                e.printStackTrace()
                Log.d("droidTest", "e 2 :: " + e.message)
            }
        }
    }

    private fun getSampleUsersApi() {
        val service = ApiHandler.getApiService()
        // Unlike the member requests, this always shows the progress dialog, including on guest
        // pull-to-refresh.
        setProgressDialogShow()
        GlobalScope.launch(Dispatchers.Main) {
            getSampleUsersApi(service, this@HomeFragment)
        }
    }

    private fun getServiceBanner() {
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            getServiceBanner(service, this@HomeFragment)
        }
    }

    private fun callGetInfoApi() {
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            callGetInfoApi(service, this@HomeFragment)
        }
    }

    private fun createXmlElements(
        usersList: java.util.ArrayList<UserDetails>?,
        parentLayout: LinearLayout,
        type: String,
        pageTitle: String,
        btnShowMore: Button
    ) {
        // Clearing the parent first keeps repeated renders from stacking a new grid under the old
        // one.
        parentLayout.removeAllViews()
        val homeAdapter = UsersListAdapter(usersList, type, pageTitle, this, context)
        val mContainer = context?.let { RecyclerView(it) }
        mContainer?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Two columns, with a spacing of 60 passed to the decoration; nested scrolling is turned
        // off so the grid scrolls with the outer scroll view instead of on its own.
        mContainer?.layoutManager = activity?.let { GridLayoutManager(it, 2) }

        val mSpacing = 60
        mContainer?.addItemDecoration(UtilFunctions.Companion.GridSpacingItemDecoration(2, mSpacing, false))
        mContainer?.isNestedScrollingEnabled = false
        mContainer?.adapter = homeAdapter
        parentLayout.addView(mContainer)
        // The Show more button appears only above four users; for example 5 users show it and 4
        // hide it. For fellow aspirants the label adds the total count stored by
        // getFellowAspirants.
        if ((usersList?.size ?: 0) > 4) {
            btnShowMore.visibility = View.VISIBLE
            // update fellow aspirant button text
            if (type == AppConstants.USERTYPE_COTRAVELLER) {
                btnShowMore.text =
                    resources.getString(R.string.show_all) + " (" + FirebaseUtils.fellowAspirantCount + ")"
            }
        } else { // if less items then hide
            btnShowMore.visibility = View.GONE
        }
        btnShowMore.setOnClickListener {
            // Guests, or a section without a list, get the login popup; otherwise the full list
            // opens from position 0.
            if (isGuestUser || usersList == null) {
                FirebaseUtils.showLoginPopup(activity)
            } else {
                openCardActivity(usersList, 0, type, pageTitle)
            }
        }
    }

    private fun openCardActivity(
        listDataValues: java.util.ArrayList<UserDetails>?,
        index: Int,
        type: String,
        pageTitle: String
    ) {
        // Each kind of card has its own terms flag, with 0 meaning not yet agreed. Service expert
        // and local buddy cards check TERMAGREE, fellow aspirant cards check
        // TERMAGREE_FELLOW_ASPIRANTS, and university cards check neither. For example, a local
        // buddy tap with TERMAGREE at 0 opens the terms dialog and not the card screen.
        if (SharedPrefsUtils.getIntegerPreference(
                AppConstants.GuestUserAndTerm.TERMAGREE,
                0
            ) == 0 && type != AppConstants.USERTYPE_COTRAVELLER && type != AppConstants.TYPE_UNIVERSITY
        ) {
            openTermDialog()
        } else if (SharedPrefsUtils.getIntegerPreference(
                AppConstants.GuestUserAndTerm.TERMAGREE_FELLOW_ASPIRANTS,
                0
            ) == 0 && type == AppConstants.USERTYPE_COTRAVELLER && type != AppConstants.TYPE_UNIVERSITY
        ) {
            openFellowAspirantTermDialog()
        } else {
            // set analytics
            setAnalytics(pageTitle)
            // The list is handed over through a static field on CardActivity, so only the
            // position, type and title go in the intent extras.
            CardActivity.usersList = listDataValues
            val intent = Intent(activity?.applicationContext, CardActivity::class.java)
            intent.putExtra(AppConstants.PutExtraKeys.positionKey, index)
            intent.putExtra(AppConstants.PutExtraKeys.typeKey, type)
            intent.putExtra(AppConstants.PutExtraKeys.pageTitleKey, pageTitle)

            startActivity(intent)
        }
    }

    /**
     * set analytics
     */
    private fun setAnalytics(section: String) {
        // Every event is logged under the home screen with the given section; the user id is added
        // only when cached account info exists.
        val bundle = Bundle()
        bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.home)
        bundle.putString(AppConstants.FirEventKey.section, section)
        if (UtilFunctions.getUserPreferenceAccountInfo() != null) {
            bundle.putString(
                AppConstants.FirEventKey.userId,
                UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id
            )
        }
        FirebaseUtils.addFirebaseEvent(context, AppConstants.FirEventName.homesection, bundle)
    }

    /**
     * show the terms dialog before the service expert cards are opened.
     */
    fun openTermDialog() {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.CustomDialog)
        )
        builder.setView(R.layout.dialog_term_experts)

        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        dialog.findViewById<ImageView>(R.id.iv_bg)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_gentle_reminder) }
        )
        dialog.findViewById<Button>(R.id.btn_dismiss_dialog)!!.setOnClickListener {
            // Setting the flag to 1 lets the next tap through openCardActivity's check; dismissing
            // does not open the card screen itself, so the user taps again.
            SharedPrefsUtils.setIntegerPreference(
                AppConstants.GuestUserAndTerm.TERMAGREE,
                1
            )
            dialog.dismiss()
        }
    }

    /**
     * show term and condition dialog before the fellow aspirant cards are opened.
     */
    fun openFellowAspirantTermDialog() {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.CustomDialog)
        )
        builder.setView(R.layout.dialog_term_fellow_aspirants)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
        // The drawables are loaded from dialog.context so they resolve against the dialog's themed
        // context.
        dialog.findViewById<AppCompatTextView>(R.id.tv_rule_1)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_no),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_rule_2)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_no),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_rule_3)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_no),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_rule_4)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_no),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_rule_5)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_no),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_pro_tip_1)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_bulb),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_pro_tip_2)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_bulb),
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatTextView>(R.id.tv_pro_tip_3)?.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(dialog.context, R.drawable.ic_bulb),
            null,
            null,
            null
        )
        val dismissButton = dialog.findViewById<Button>(R.id.btn_dismiss_dialog)
        dismissButton?.setOnClickListener {
            // Stores agreement for fellow aspirant cards only; the expert terms flag is
            // unaffected.
            SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FELLOW_ASPIRANTS, 1)
            dialog.dismiss()
        }
    }

    /**
     * open accommodation dialog.
     */
    fun selectAccommodationDialog() {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.CustomDialog)
        )
        builder.setView(R.layout.dialog_select_accommodation)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()

        val stWebsite = dialog.findViewById<TextView>(R.id.tv_st_website)!!
        stWebsite.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_link_accommodation) },
            null,
            null,
            null
        )

        val stAccommodation = dialog.findViewById<TextView>(R.id.tv_st_accommodation)!!
        stAccommodation.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_agent_accommodation) },
            null,
            null,
            null
        )
        dialog.findViewById<AppCompatImageView>(R.id.iv_beta)!!.setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.ic_beta) }
        )
        // show list of important links
        stWebsite.setOnClickListener {
            dialog.dismiss()
            setAnalytics(AppConstants.FirEventName.accommodationWebsite)
            val intent = Intent(context, ImportantLinksActivity::class.java)
            // The same screen is opened in both cases, and the show_accommodation extra selects
            // the links list (false) or the accommodation list (true).
            intent.putExtra("show_accommodation", false)
            activity?.startActivity(intent)
        }
        // show all accommodations
        stAccommodation.setOnClickListener {
            dialog.dismiss()
            setAnalytics(AppConstants.FirEventName.accommodationProperties)
            val intent = Intent(context, ImportantLinksActivity::class.java)
            intent.putExtra("show_accommodation", true)
            activity?.startActivity(intent)
        }
        dialog.findViewById<Button>(R.id.btn_cancel)!!.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * this function is used to show ads banners on home fragment
     */
    private fun showBannerAds() {
        // Subscribers never see ads; returning here also leaves the ad position unchanged.
        if (UtilFunctions.getUserPreferenceAccountInfo()?.data?.subscription_active == true) {
            // return if subscription is active
            return
        } else if (FirebaseUtils.allAdsDataHome == null || FirebaseUtils.allAdsDataHome.isEmpty()) {
            return
        } else if (view?.findViewById<LinearLayout>(R.id.ll_no_data)?.visibility == View.GONE) {
            view?.findViewById<RelativeLayout>(R.id.rl_banners_ads)?.visibility = View.VISIBLE
        }
        // Each call shows one ad entry, its url and images, taken at the shared position held in
        // FirebaseUtils.
        val adapter = context?.let {
            AdsPagerAdapter(
                it,
                FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].url,
                FirebaseUtils.allAdsDataHome[FirebaseUtils.currentHomeAdPosition].images
            )
        }

        view?.findViewById<ViewPager>(R.id.pager)?.adapter = adapter

        /*After setting the adapter use the indicator(dots) */
        view?.findViewById<CircleIndicator>(R.id.indicator)
            ?.setViewPager(view?.findViewById<ViewPager>(R.id.pager))
        adapter?.notifyDataSetChanged()
        // Registering the indicator's observer keeps the dots in step with later changes to the
        // adapter's data.
        adapter?.registerDataSetObserver(view?.findViewById<CircleIndicator>(R.id.indicator)!!.dataSetObserver)

        // to keep track to shown and to-shown posts
        if (FirebaseUtils.currentHomeAdPosition < FirebaseUtils.allAdsDataHome.size - 1) {
            FirebaseUtils.currentHomeAdPosition += 1
        } else {
            FirebaseUtils.currentHomeAdPosition = 0
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the re-render so one request to refresh leads to exactly one
        // rebuild on resume.
        if (FirebaseUtils.needToRefreshHomeList) {
            FirebaseUtils.needToRefreshHomeList = false
            checkIfDataExist()
        }
    }
}
