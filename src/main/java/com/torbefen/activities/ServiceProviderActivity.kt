/*
 * Lets the signed-in user pick one service from a server-supplied list and saves that choice to
 * their profile. The list loads when the screen opens. The service stored in the user's profile is
 * preselected, and taps on rows toggle a single selection through shared activity fields. When
 * Next is pressed, a post-landing service needs both arrival city and arrival province. If either
 * is missing, a WhenWhereFragment is shown first. Saving goes through a chain of requests:
 * students go through setStudentInfo and then setAccountInfo, and mentors and buddies go through
 * setMentorInfo. Both paths end by reloading the account, storing it and opening HomeActivity.
 */
package com.torbefen.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.model.ServiceByCountryResponse
import com.torbefen.settings.accountsettings.whenwhere.WhenWhereFragment
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.torbefen.utils.retrofit.STATIC_URLS
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_service_provider.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Screen state lives in plain fields. The list adapter and the click handlers read and write them
 * directly, so the current selection is held only here.
 */
class ServiceProviderActivity : BaseActivity() {

    var currentUserDetails: UserAccountInfoModel? = null
    /**
     * True while WhenWhereFragment covers the list. onBackPressed uses it to restore the list
     * instead of leaving the screen.
     */
    var isCitySelectedFragment: Boolean = false
    /**
     * Copied from the stored profile in setCurrentDetails. Only the student branch of
     * callServiceAPI sends it.
     */
    var selectedCountryIdInt: Int = 0
    /**
     * True when the selected service's service_type is "post_landing". This turns on the arrival
     * city and province check before saving.
     */
    private var postLandingFlag: Boolean = false
    /**
     * Index of the checked row in response.data, or -1 when nothing is checked.
     */
    private var lastSelectedPosition: Int = -1
    /**
     * service_id of the chosen service as text. An empty string means no service is chosen.
     */
    var serviceSelectedId: String = ""
    var serviceSelected: String = ""
    /**
     * Starts with an empty list and code 0, so it never holds null before the first load finishes.
     */
    var response: ServiceByCountryResponse = ServiceByCountryResponse(arrayListOf(),0,false)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_provider)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Tints the toolbar's back arrow white.
        mToolbar.navigationIcon!!.setColorFilter(
            resources.getColor(R.color.white),
            PorterDuff.Mode.SRC_ATOP
        )
        // The toolbar arrow goes through onBackPressed, so it also closes WhenWhereFragment
        // instead of leaving the screen.
        mToolbar.setNavigationOnClickListener { view -> onBackPressed() }
        initView()
    }

    private fun initView() {
        // setCurrentDetails must run before callServiceAPI, because the request uses
        // selectedCountryIdInt and the preselection uses serviceSelectedId.
        currentUserDetails = getUserPreferenceAccountInfo()
        setCurrentDetails()
        callServiceAPI()
        btn_next.setOnClickListener {
            cb_service.isChecked = true
            // Local buddies never have a row checked, because binding resets lastSelectedPosition
            // to -1. They always take this branch and save service "0".
            if(lastSelectedPosition == -1 && SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY,true)) {
                serviceSelectedId = "0"
                callUserInfoAPI()
            }else {
                if (lastSelectedPosition != -1) {
                        // A post-landing service needs arrival city and province. If either is
                        // blank after trimming whitespace, the form is shown and nothing is sent
                        // yet.
                        if (postLandingFlag) {
                            if ((currentUserDetails?.data?.arrival_city ?: "").isBlank()) {
                                openWhenWhereFragment()
                                return@setOnClickListener
                            }

                            if ((currentUserDetails?.data?.arrival_province ?: "").isBlank()) {
                                openWhenWhereFragment()
                                return@setOnClickListener
                            }
                        }
                        callUserInfoAPI()

                } else {
                    if (cb_service.isChecked) {
                        // With no row checked, the service id is cleared so the save sends an
                        // empty selection.
                        if( lastSelectedPosition == -1){
                            serviceSelectedId = ""
                        }
                            callUserInfoAPI()
                    } else {
                        Toast.makeText(
                            this,
                            "Please select a Service",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            }
        }
    }

    /**
     * Swaps the list container for the fragment container and shows WhenWhereFragment with
     * COMINGFORCITY set to true. The flag tells onBackPressed to undo this swap.
     */
    fun openWhenWhereFragment() {
        isCitySelectedFragment = true
        ll_parent.visibility = View.GONE
        fm_container_service.visibility = View.VISIBLE
        val bundle: Bundle = Bundle()
        bundle.putBoolean(AppConstants.COMINGFORCITY, true)
        val itemDetailsFragment = WhenWhereFragment()
        itemDetailsFragment.arguments = bundle
        fragmentTransaction(
            R.id.fm_container_service,
            AppConstants.FragmentTransType.REPLACE_FRAGMENT,
            itemDetailsFragment,
            false,
            null
        )
    }

    /**
     * Seeds serviceSelectedId from the profile. Mentors and buddies use service_offered. Students
     * use only the first entry of services, and an empty list leaves the id blank.
     */
    private fun setCurrentDetails() {
        serviceSelectedId = ""
        selectedCountryIdInt = currentUserDetails!!.data.country_id
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
        ) {
            tv_header.text = resources.getText(R.string.where_do_you_want_to_offer_assistance_to_students)//for prof mentor
           serviceSelectedId = currentUserDetails!!.data.service_offered
        } else if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
        ) {
            tv_header.text = resources.getText(R.string.you_may_offer_assistance_to_students)//for local mentor
            serviceSelectedId = currentUserDetails!!.data.service_offered
        } else {
            tv_header.text = resources.getString(R.string.student_service_header)
            if (currentUserDetails!!.data.services.isNotEmpty()) {
                serviceSelectedId = currentUserDetails!!.data.services[0].toString().trim()
            }
        }

    }

    /**
     * Loads the selectable services, preselects the stored one and attaches the adapter. On any
     * failure the progress dialog is hidden and no adapter is set.
     */
    private fun callServiceAPI() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main)
        {
            // Students get services by country; mentors and buddies by their user type
            val deferred1 = if (!SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
                && !SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
            ) {
                // Students are sent the profile's country id and USERTYPE_PROF_MENTOR as the user
                // type. Mentors and buddies send only their own stored user type.
                apiService.serviceBasedOnCountry(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    selectedCountryIdInt,
                    AppConstants.USERTYPE_PROF_MENTOR
                )
            } else {
                apiService.service(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                )
            }

            try {
                response = deferred1.await()
                setProgressDialogHide()
                if (response?.code == 200) {

                    // Takes the first row whose service_id matches the stored id as text. For
                    // example, id "7" with rows [3, 7, 9] gives lastSelectedPosition 1, marks that
                    // row checked and sets postLandingFlag from its type. If no row matches,
                    // nothing is selected.
                    if (!TextUtils.isEmpty(serviceSelectedId)) {
                        for (i in 0..(response.data.size - 1)) {
                            if (serviceSelectedId == response.data[i].service_id.toString()) {
                                lastSelectedPosition = i
                                response.data[i].checkStatus = true
                                postLandingFlag =
                                    response.data[i].service_type == "post_landing"

                                break
                            }
                        }
                    }
                    val topCommunityAdapter =
                        ServiceListAdapter(
                            response.data
                        )
                    rv_servicelist.layoutManager = LinearLayoutManager(this@ServiceProviderActivity)
                    rv_servicelist.adapter = topCommunityAdapter
                }
            } catch (e: HttpException) {
                setProgressDialogHide()

            } catch (e: Throwable) {

                setProgressDialogHide()

            }
        }
    }

    //For service
    private fun callUserInfoAPI() {
        setProgressDialogShow()
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val services = ArrayList<Int>()
            // An empty id sends an empty services list. Otherwise the list holds exactly one id,
            // for example "0" becomes [0].
            if (serviceSelectedId != "") {
                services.add(serviceSelectedId.toInt())
            }

            val requestModel = StudentRequestModel().also {
                it.arrival_country = currentUserDetails?.data?.arrival_country ?: ""
                it.services = services
                it.arrival_province = currentUserDetails?.data?.arrival_province ?: ""
                it.arrival_city = currentUserDetails?.data?.arrival_city ?: ""
                // Commas are removed from the stored month and year before they are sent.
                it.travelling_month = currentUserDetails?.data?.travelling_month?.replace(",","") ?: ""
                it.travelling_year = currentUserDetails?.data?.travelling_year?.replace(",","") ?: ""
            }
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main)
            {
                val deferred = apiService.setStudentInfo(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    requestModel
                )
                try {
                    val result = deferred.await()
                    setProgressDialogHide()
                    if (result?.code == 200) {
                        // Students save again with setAccountInfo, and that call then reloads the
                        // account. A non-200 code stops the chain with the dialog hidden.
                        callAccountInfoAPI()
                    }
                } catch (e: HttpException) {
                    setProgressDialogHide()
                } catch (e: Throwable) {
                    setProgressDialogHide()
                }
            }
        } else {

            val requestModel = MentorRequestModel().also {
                it.service_offered = serviceSelectedId
                it.service_at_country = currentUserDetails?.data?.service_at_country ?: ""
                it.service_at_city = currentUserDetails?.data?.service_at_city ?: ""
                it.service_at_province = currentUserDetails?.data?.service_at_province ?: ""
                it.service_month = currentUserDetails?.data?.service_month ?: ArrayList()
                it.service_year = currentUserDetails?.data?.service_year ?: ArrayList()
                // Only professional mentors send service_at_countries. When the stored list is
                // null or empty, it becomes a one-item list holding service_at_country, or "" if
                // that is missing.
                if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)) {
                    val countries = currentUserDetails?.data?.service_at_countries
                    it.service_at_countries = if (countries.isNullOrEmpty()) {
                        val codeList = ArrayList<String>()
                        codeList.add((currentUserDetails?.data?.service_at_country ?: ""))
                        codeList
                    } else {
                        countries
                    }
                }
            }
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main)
            {
                val deferred = apiService.setMentorInfo(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    requestModel
                )
                try {
                    val result = deferred.await()
                    setProgressDialogHide()
                    if (result?.code == 200) {
                        // Mentors and buddies skip the account-settings save and go straight to
                        // the reload.
                        getUserAccountInfo()
                    }
                } catch (e: HttpException) {
                    setProgressDialogHide()
                } catch (e: Throwable) {
                    setProgressDialogHide()
                }
            }
        }
    }

    /**
     * Saves meet_fellow_aspirant from the radio found under R.id.cb_service in the activity's view
     * tree. It shows no dialog of its own, and any failure or non-200 code ends the chain
     * silently.
     */
    private fun callAccountInfoAPI() {
        val requestModel = AccountRequestModel().also {
            it.meet_fellow_aspirant = findViewById<RadioButton>(R.id.cb_service).isChecked
        }
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main)
        {
            val deferred = apiService.setAccountInfo(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                requestModel
            )
            try {
                val result = deferred.await()
                if (result?.code == 200) {
                    getUserAccountInfo()
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Last step of every save path. On a 200 response it resets shared chat data, logs the
     * changeService event, stores the new account info, opens HomeActivity and finishes this
     * screen.
     */
    private fun getUserAccountInfo() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main)
        {
            val accountInfo = apiService.getAccountInfo(
                SharedPrefsUtils.getStringPreference(
                    AppConstants.TOKEN
                )
            )
            try {
                val userInfoAccountInfo = accountInfo.await()
                setProgressDialogHide()
                if (userInfoAccountInfo.code == 200) {
                    FirebaseUtils.resetGlobalData()
                    val params: Bundle = Bundle()
                    params.putString(FirEventKey.screenName, FirEventScreen.serviceSelection)
                    // The user id in the event comes from the stored account info as it was before
                    // the fresh response is saved below.
                    if (getUserPreferenceAccountInfo() != null)
                        params.putString(
                            FirEventKey.userId,
                            getUserPreferenceAccountInfo()?.data?.user_id
                        )
                    FirebaseUtils.addFirebaseEvent(
                        this@ServiceProviderActivity,
                        FirEventName.changeService,
                        params
                    )
                    saveToUserPreferenceAccountInfo(userInfoAccountInfo)
                    startActivity(Intent(this@ServiceProviderActivity, HomeActivity::class.java))
                    finish()
                }

            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * Binds each service as a row with a name, an image and a radio button. Selection state is
     * kept in the activity's fields, and each click rebinds the whole list.
     */
    inner class ServiceListAdapter(private val items: List<ServiceByCountryResponse.Data>) : RecyclerView.Adapter<ServiceListAdapter.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv_servicename.text = items[position].service_name
            // Clears any checked-change listener before the checked state is set below, so a
            // recycled view cannot react to that state.
            holder.cb_service.setOnCheckedChangeListener(null)
            // An IllegalArgumentException from Picasso is swallowed, so a bad image path does not
            // stop the row from binding.
            try {
                Picasso.get()
                    .load(STATIC_URLS.URLS.getBaseURL() + items[position].service_img_url)
                    .placeholder(R.drawable.ic_service_accommodation).into(holder.img_service)
            } catch (e: IllegalArgumentException) {
            }
            // Buddies see no radio and cannot select. Each bind resets lastSelectedPosition, which
            // sends the Next button into its buddy branch.
            if(SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY,true)){
                holder.cb_service.setOnClickListener(null)
                holder.tv_servicename.setOnClickListener(null)
                lastSelectedPosition = -1
                holder.cb_service.visibility = View.GONE
            }else{
                holder.cb_service.visibility = View.VISIBLE
                // Only the row at lastSelectedPosition shows as checked. Because
                // notifyDataSetChanged rebinds every row, checking row 4 unchecks a row that was
                // checked before, such as row 2.
                holder.cb_service.isChecked = lastSelectedPosition == position
                // Each click toggles on lastSelectedPosition. lastSelectedPosition takes the holder's
                // adapter position, while items are indexed by the bound position.
                holder.cb_service.setOnClickListener { view ->
                    if (lastSelectedPosition != position) {
                        lastSelectedPosition = holder.getAdapterPosition()
                        items[position].checkStatus = true
                        holder.cb_service.isChecked = items[position].checkStatus
                        postLandingFlag = items[position].service_type == "post_landing"
                        serviceSelectedId = items[position].service_id.toString()
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.cb_service.isChecked = items[position].checkStatus
                        serviceSelectedId = ""
                    }
                    notifyDataSetChanged()

                }
                // Tapping the service name acts the same as tapping its radio button.
                holder.tv_servicename.setOnClickListener {
                    if (lastSelectedPosition != position) {
                        lastSelectedPosition = holder.getAdapterPosition()
                        items[position].checkStatus = true
                        holder.cb_service.isChecked = items[position].checkStatus
                        postLandingFlag = items[position].service_type == "post_landing"
                        serviceSelectedId = items[position].service_id.toString()
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.cb_service.isChecked = items[position].checkStatus
                        serviceSelectedId = ""
                    }
                    notifyDataSetChanged()


                }
            }



        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val img_service: ImageView = itemView.findViewById(R.id.img_service)
            val cb_service: RadioButton = itemView.findViewById(R.id.cb_service)
            val tv_servicename: TextView = itemView.findViewById(R.id.tv_servicename)
        }

    }

    /**
     * While WhenWhereFragment is shown, back restores the list instead of leaving the screen. It
     * also runs the same post-landing check as the Next button.
     */
    override fun onBackPressed() {
        if (isCitySelectedFragment) {
            isCitySelectedFragment = false
            ll_parent.visibility = View.VISIBLE
            fm_container_service.visibility = View.GONE
            // Re-reads the stored account info so the check below uses the latest arrival city and
            // province.
            this.currentUserDetails = getUserPreferenceAccountInfo()
            // If city and province are now both filled, the save runs. If either is still blank,
            // the list stays shown and nothing is sent.
            if(lastSelectedPosition != -1) {
                if (postLandingFlag) {
                    if ((currentUserDetails!!.data.arrival_city ?: "").isBlank()) {
                        return
                    }
                    if ((currentUserDetails!!.data.arrival_province ?: "").isBlank()) {
                        return
                    }
                }
                callUserInfoAPI()
            }
            return
        }
        // With no fragment open, the screen closes normally.
        super.onBackPressed()
        finish()
    }
}
