/*
 * Runs the onboarding step where the user picks one service from a server-provided list, then
 * moves to the next onboarding screen. initView adapts the header and options to the stored user
 * type, restores any saved service from shared preferences, starts callServiceAPI and wires the
 * Next button. callServiceAPI fills the RecyclerView through the inner ServiceListAdapter, whose
 * taps write the choice into this fragment's lastSelectedPosition, serviceSelected,
 * serviceSelectedId and postLandingFlag fields and into each item's checkStatus. The Next handler
 * reads that shared state to save the choice and open WhereDetailsFragment, CityProvinceFragment
 * or WhenToGoFragment, while sending analytics events and account and hide-profile requests whose
 * results nothing waits for.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.model.ServiceByCountryResponse
import com.torbefen.settings.accountsettings.HideProfileReqModel
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import com.torbefen.utils.retrofit.STATIC_URLS
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

class ServiceListFragment : BaseFragment(), View.OnKeyListener {
    /**
     * True when the chosen service's service_type equals "post_landing"; setDataAndOpenFragment
     * then opens CityProvinceFragment instead of WhenToGoFragment.
     */
    var postLandingFlag = false
    /**
     * Starts with an empty list so the Next handler can loop over data before the service list has
     * loaded; callServiceAPI replaces it with the server result.
     */
    var response = ServiceByCountryResponse(arrayListOf(), 0, false)
    /**
     * Index of the selected row in response.data, or -1 when nothing is selected; the Next handler
     * branches on this value.
     */
    var lastSelectedPosition = -1
    /**
     * Assigned only in initView's student branch, which is also the only user type whose request
     * in callServiceAPI reads it.
     */
    lateinit var selectedCountryId: String
    var serviceSelected: String = ""
    var serviceSelectedId: String = ""
    /**
     * Assigned only in the student branch; setDataAndOpenFragment reads it when postLandingFlag is
     * true, and reading it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var countrySelected: String
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_servicelist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and focused to receive key events, so onKey can see the
        // back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        initView()
        setCurrentProgress()
    }

    /**
     * Splits on the stored user type: professional mentor, local buddy, or any other type, which
     * gets the student layout with the fellow-aspirant option and Skip button.
     */
    private fun initView() {
        val userType = SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
        val isMentor =
            userType.equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)
        if (isMentor) {
            requireView().findViewById<TextView>(R.id.tv_header).text =
                resources.getText(R.string.where_do_you_want_to_offer_assistance_to_students)
            requireView().findViewById<CheckBox>(R.id.cb_hide_profile).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_hide_profile_desc).visibility =
                View.GONE
        } else if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_LOCAL_BUDDY, ignoreCase = true)
        ) {
            requireView().findViewById<TextView>(R.id.tv_header).text =
                resources.getText(R.string.you_may_offer_assistance_to_students)
            requireView().findViewById<CheckBox>(R.id.cb_hide_profile).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_hide_profile_desc).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_header).text =
                resources.getString(R.string.student_service_header)

            // toString on a missing argument yields the text "null"; a stored country id, when
            // present, then overrides it.
            selectedCountryId = arguments?.getString(AppConstants.SELECTED_ITEMS)
                .toString()
            SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY_ID)
                ?.let { selectedCountryId = it }
            // Also becomes the text "null" when the argument is missing; it is passed on to
            // CityProvinceFragment for post-landing services.
            countrySelected = arguments?.getString("COUNTRY_SELECTED")
                .toString()
            // Hide profile option is not shown
            requireView().findViewById<CheckBox>(R.id.cb_hide_profile).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_hide_profile_desc).visibility =
                View.GONE

            // Fellow aspirant option
            requireView().findViewById<ImageView>(R.id.img_service).setImageDrawable(
                context?.let{
                    ContextCompat.getDrawable(it, R.drawable.ic_hand_shake)
                }
            )
            requireView().findViewById<TextView>(R.id.tv_servicename).text =
                resources.getString(R.string.say_hello_to_fellow_aspirants)
            // A RadioButton cannot be unchecked by tapping, so this local flag is flipped on each
            // click and written back, making repeated taps alternate checked and unchecked.
            var needFellowAspirant = false
            requireView().findViewById<RadioButton>(R.id.cb_service)?.isChecked = needFellowAspirant
            requireView().findViewById<RadioButton>(R.id.cb_service)?.setOnClickListener {
                needFellowAspirant = !needFellowAspirant
                requireView().findViewById<RadioButton>(R.id.cb_service).isChecked = needFellowAspirant
            }
            // Skip forces the fellow-aspirant option on, so setDataAndOpenFragment sends
            // meet_fellow_aspirant as true, then moves on with an empty bundle.
            requireView().findViewById<TextView>(R.id.btn_skip)?.setOnClickListener {
                requireView().findViewById<RadioButton>(R.id.cb_service).isChecked = true
                setDataAndOpenFragment(Bundle())
            }
        }

        // toString turns a missing preference into the text "null", which callServiceAPI treats as
        // no saved service.
        serviceSelected = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.SERVICE).toString()
        serviceSelectedId = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.SERVICE_ID).toString()
        // The request runs asynchronously; the Next handler below can fire before it finishes and
        // then sees the empty default response.
        callServiceAPI()
        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener {
            val hideProfile = requireView().findViewById<CheckBox>(R.id.cb_hide_profile)
            // The hide-profile request is sent only when the checkbox is both visible and checked.
            if (hideProfile.visibility == View.VISIBLE) {
                if (hideProfile.isChecked) {
                    callHideAPI(hideProfile.isChecked)
                }
            }

            val bundle = Bundle()
            bundle.putString(
                AppConstants.FirEventKey.screenName,
                AppConstants.FirEventScreen.serviceSelection
            )
            // The user id is added only when stored account info exists; the same bundle is reused
            // for both analytics events below.
            getUserPreferenceAccountInfo()?.let { it ->
                bundle.putString(AppConstants.FirEventKey.userId, it.data?.user_id)
            }

            FirebaseUtils.addFirebaseEvent(
                activity,
                AppConstants.FirEventName.nextButton,
                bundle
            )

            if (hideProfile.isChecked) {
                FirebaseUtils.addFirebaseEvent(
                    activity,
                    AppConstants.FirEventName.onboardingHideProfile,
                    bundle
                )
            }
            val bundle2 = Bundle()
            // Local buddy with no row selected: stores "0" as service and service id, marks the
            // first loaded item checked and sends its country to WhereDetailsFragment as a
            // post-landing step.
            if (lastSelectedPosition == -1 && SharedPrefsUtils.getStringPreference(
                    AppConstants.USERTYPE
                ).equals(AppConstants.USERTYPE_LOCAL_BUDDY, ignoreCase = true)
            ) {
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.SERVICE,
                    "0"
                )
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.SERVICE_ID,
                    "0"
                )
                // Only the first item is forced on, so the loop usually yields one country; with
                // items "A" and "B" both checked it builds "A,B," and the suffix removal gives
                // "A,B".
                response.data.firstOrNull()?.checkStatus = true
                var result = ""
                for (item in response.data) {
                    if (item.checkStatus) {
                        result += item.country + ","
                    }
                }
                // Saved province, city, country and country id are cleared before
                // WhereDetailsFragment opens.
                SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.PROVINCE, "")
                SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.CITY, "")
                SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY, "")
                SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY_ID, "")
                // drop the trailing comma
                result = result.removeSuffix(",")
                bundle2.putString("COUNTRY_SELECTED", result)
                bundle2.putBoolean("IS_SERVICE_POST", true)
                fragmentTransaction(
                    R.id.fl_container,
                    AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                    WhereDetailsFragment(),
                    true,
                    bundle2
                )
            } else if (lastSelectedPosition != -1) {
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.SERVICE,
                    serviceSelected
                )
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.SERVICE_ID,
                    serviceSelectedId
                )
                // Joins the country field of each checked item with commas; the adapter keeps at
                // most one item checked.
                var result = ""
                for (item in response.data) {
                    if (item.checkStatus) {
                        result += item.country + ","
                    }
                }
                if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(
                        AppConstants.USERTYPE_PROF_MENTOR,
                        ignoreCase = true
                    )
                ) {
                    SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.PROVINCE, "")
                    SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.CITY, "")
                    SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY, "")
                    SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.COUNTRY_ID, "")
                    // Drops the trailing comma, so a checked item with country "A" gives "A," and
                    // then "A".
                    result = result.substring(0, result.length - 1)
                    bundle2.putString("COUNTRY_SELECTED", result)
                    // For mentors the post-landing flag comes from the chosen service rather than
                    // being forced true as in the local buddy branch.
                    bundle2.putBoolean("IS_SERVICE_POST", postLandingFlag)
                    fragmentTransaction(
                        R.id.fl_container,
                        AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                        WhereDetailsFragment(),
                        true,
                        bundle2
                    )
                } else {
                    setDataAndOpenFragment(bundle2)
                }
            } else {
                if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                    if (requireView().findViewById<RadioButton>(R.id.cb_service).isChecked) {
                        setDataAndOpenFragment(bundle2)
                    } else {
                        Toast.makeText(
                            context,
                            "Please select a Service",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        context,
                        "Please select a Service",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Student, permanent and worker types are at step 3 of onboarding here, other types at step 1;
     * the cast requires the host activity to be OnboardingActivity.
     */
    private fun setCurrentProgress() {
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            AppConstants.OnboardingSteps.currentStep = 3
        } else {
            AppConstants.OnboardingSteps.currentStep = 1
        }
        (activity as OnboardingActivity).setStepsView()
    }

    /**
     * Sends the fellow-aspirant choice to the server without waiting for it, then replaces the
     * container based on postLandingFlag.
     */
    private fun setDataAndOpenFragment(bundle: Bundle) {
        callAccountInfoAPI(requireView().findViewById<RadioButton>(R.id.cb_service).isChecked)
        if (postLandingFlag) {
            bundle.putString(
                AppConstants.ALL_ITEMS,
                countrySelected
            )
            fragmentTransaction(
                R.id.fl_container,
                AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                CityProvinceFragment(),
                true,
                bundle
            )
        } else {
            fragmentTransaction(
                R.id.fl_container,
                AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                WhenToGoFragment(),
                true,
                bundle
            )
        }
    }

    /**
     * Shows the progress dialog, picks the endpoint by user type, and on the main dispatcher
     * awaits the list, restores or auto-picks a selection, and binds the adapter.
     */
    private fun callServiceAPI() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            // Local buddies and mentors get the plain service list for their type; everyone else
            // gets services for the parsed country id, always requested with the mentor user type
            // constant.
            val request = when {
                (SharedPrefsUtils.getStringPreference(
                    AppConstants.USERTYPE
                ).equals(
                    AppConstants.USERTYPE_LOCAL_BUDDY,
                    ignoreCase = true
                )) || SharedPrefsUtils.getStringPreference(
                    AppConstants.USERTYPE
                ).equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true) -> apiService.service(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                )
                else -> {
                    // Stays 0 when the country id cannot be parsed as a number.
                    var selectedId = 0
                    try {
                        var substring = selectedCountryId
                        // Drops the last character before parsing, so "12," becomes "12" and then
                        // 12; text such as "null" gives a NumberFormatException that is ignored.
                        substring = substring.substring(0, substring.length - 1)
                        selectedId = substring.toInt()
                    } catch (e: NumberFormatException) {

                    }
                    apiService.serviceBasedOnCountry(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        selectedId,
                        AppConstants.USERTYPE_PROF_MENTOR
                    )
                }
            }
            try {
                val response = request.await()
                // Stored on the fragment so the Next handler reads the same items, and their
                // checkStatus flags, that the adapter shows.
                this@ServiceListFragment.response = response
                setProgressDialogHide()
                when (response.code) {
                    200 -> {
                        // Restores a saved service by substring match: saved text
                        // "Housing,Banking" matches an item named "Banking"; the first matching
                        // item in list order wins and the loop stops.
                        if (!TextUtils.isEmpty(serviceSelected) && serviceSelected != "null") {
                            for (i in 0..response.data.size - 1) {
                                if (serviceSelected.contains(
                                        response.data[i].service_name,
                                        false
                                    )
                                ) {
                                    lastSelectedPosition = i
                                    response.data[i].checkStatus = true
                                    postLandingFlag =
                                        response.data[i].service_type.equals("post_landing")
                                    serviceSelected = response.data[i].service_name
                                    serviceSelectedId = response.data[i].service_id.toString()
                                    break
                                }
                            }
                        }
                        // Student, permanent and worker types with nothing restored get the first
                        // service picked and Next clicked for them, moving on without user input;
                        // an empty list clicks Skip instead.
                        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                            if (lastSelectedPosition == -1) {
                                lastSelectedPosition = 0
                                if(response.data.isNotEmpty()){
                                    response.data[lastSelectedPosition].checkStatus = true
                                    postLandingFlag =
                                        response.data[lastSelectedPosition].service_type.equals("post_landing")
                                    serviceSelected = response.data[lastSelectedPosition].service_name
                                    serviceSelectedId = response.data[lastSelectedPosition].service_id.toString()
                                    requireView().findViewById<Button>(R.id.btn_next)?.performClick()
                                }else{
                                    requireView().findViewById<TextView>(R.id.btn_skip)?.performClick()
                                }
                            }
                        }
                        // The adapter shares response.data, so its checkStatus changes are what
                        // the Next handler reads.
                        val adapter = ServiceListAdapter(response.data)
                        requireView().findViewById<RecyclerView>(R.id.rv_servicelist).layoutManager =
                            LinearLayoutManager(activity)
                        requireView().findViewById<RecyclerView>(R.id.rv_servicelist).adapter =
                            adapter
                    }
                    else -> {
                        // On a non-200 code those same user types with no selection skip the step
                        // automatically.
                        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                            if (lastSelectedPosition == -1) {
                                requireView().findViewById<TextView>(R.id.btn_skip)?.performClick()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                context?.let { Toast.makeText(it, "Unable to load services", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Inner class so row taps can write the fragment's selection fields directly.
     */
    inner class ServiceListAdapter(private val items: List<ServiceByCountryResponse.Data>) :
        RecyclerView.Adapter<ServiceListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_service, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv_servicename.text = items[position].service_name
            // Loads the image from the base URL plus the item's relative path with a pencil
            // placeholder; an IllegalArgumentException from the load is swallowed so the row still
            // binds.
            try {
                context?.let {
                    val drawable = AppCompatResources.getDrawable(it, R.drawable.ic_pencil)
                    drawable?.let {
                        Picasso.get()
                            .load(STATIC_URLS.URLS.getBaseURL() + items[position].service_img_url)
                            .placeholder(drawable).into(holder.img_service)
                    }
                }
            } catch (e: IllegalArgumentException) {

            }
            // Clears any checked-change callback on a recycled holder before its checked state is
            // set below.
            holder.cb_service.setOnCheckedChangeListener(null)

            // Local buddies only see the list: rows have no radio button or tap handling, and each
            // bind resets lastSelectedPosition to -1, so Next takes the local buddy default
            // branch.
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_LOCAL_BUDDY, ignoreCase = true)
            ) {
                holder.cb_service.setOnClickListener(null)
                holder.tv_servicename.setOnClickListener(null)
                lastSelectedPosition = -1
                holder.cb_service.visibility = View.GONE
            } else {
                holder.cb_service.visibility = View.VISIBLE
                // A row shows checked only when it is the selected position, so rebinding after
                // notifyDataSetChanged clears every other row.
                holder.cb_service.isChecked = lastSelectedPosition == position

                // Tapping an unselected row clears all items and selects it, and tapping the
                // selected row deselects it; with row 0 selected, tapping row 2 sets row 0 false,
                // row 2 true and lastSelectedPosition 2.
                holder.cb_service.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items.forEach { it.checkStatus = false }
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.cb_service.isChecked = items[position].checkStatus
                        postLandingFlag =
                            items[position].service_type.equals("post_landing")
                        serviceSelected = items[position].service_name
                        serviceSelectedId = items[position].service_id.toString()
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.cb_service.isChecked = items[position].checkStatus
                        serviceSelected = ""
                        serviceSelectedId = ""
                    }
                    notifyDataSetChanged()
                }
                // Tapping the name applies the same toggle as tapping the radio button.
                holder.tv_servicename.setOnClickListener {
                    if (!items[position].checkStatus) {
                        items.forEach { it.checkStatus = false }
                        lastSelectedPosition = holder.adapterPosition
                        items[position].checkStatus = true
                        holder.cb_service.isChecked = items[position].checkStatus
                        postLandingFlag =
                            items[position].service_type.equals("post_landing")
                        serviceSelected = items[position].service_name
                        serviceSelectedId = items[position].service_id.toString()
                    } else {
                        lastSelectedPosition = -1
                        items[position].checkStatus = false
                        holder.cb_service.isChecked = items[position].checkStatus
                        serviceSelected = ""
                        serviceSelectedId = ""
                    }
                    notifyDataSetChanged()
                }
            }

        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val img_service: ImageView = itemView.findViewById(R.id.img_service)
            val tv_servicename: TextView = itemView.findViewById(R.id.tv_servicename)
            val cb_service: RadioButton = itemView.findViewById(R.id.cb_service)
        }
    }

    /**
     * Sends the meet-fellow-aspirant flag with the stored token; every response code and failure
     * is ignored, and navigation does not wait for it.
     */
    private fun callAccountInfoAPI(cbMeet: Boolean?) {
        val request = AccountRequestModel()
        request.meet_fellow_aspirant = cbMeet
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val response = apiService.setAccountInfo(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                request
            )
            try {
                val accountinfo = response.await()
                when (accountinfo.code) {
                    200 -> {
                    }
                    else -> {
                    }

                }
            } catch (e: Throwable) {

            }
        }
    }

    /**
     * Builds the request from false and the checked flag; the progress dialog is hidden whether
     * the call succeeds, returns an HTTP error or fails in any other way.
     */
    private fun callHideAPI(checked: Boolean) {
        setProgressDialogShow()
        val requestModel =
            HideProfileReqModel(
                false,
                checked
            )
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val registrationResponse = service.hideProfile(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                requestModel
            )
            try {
                registrationResponse.await()
                setProgressDialogHide()
            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * Logs the back press but returns false, so the event is not consumed and normal back handling
     * still runs.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
            onBackButtonPressed()
        }
        return false
    }

    /**
     * Sends the onboarding back-button analytics event with this screen's name and, when account
     * info is stored, the user id.
     */
    fun onBackButtonPressed(){
        val bundle = Bundle()
        bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.serviceSelection)
        getUserPreferenceAccountInfo()?.let { it ->
            bundle.putString(AppConstants.FirEventKey.userId, it.data?.user_id)
        }
        FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.onbordingBackBtn, bundle)
    }
}
