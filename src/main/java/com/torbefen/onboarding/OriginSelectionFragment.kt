/*
 * Runs the onboarding screen where the user picks a nationality or origin and one or more
 * languages from dialogs, stores the picks in shared preferences, and then chains network calls
 * before moving to the next step. The Next or Skip click calls callUserInfoAPI, which posts
 * student or mentor data. On a 200 reply the student branch goes on to callAccountInfoAPI, while
 * the mentor branch goes straight to getUserAccountInfo. That method reloads the account and picks
 * the next fragment. The three request methods only read shared preferences, and the field bundle
 * plus the two lateinit strings carry the country choice forward to the next screen.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.onboarding.dialogs.LanguageDialogFragment
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.Companion.COUNTRY_TYPE_NATIONALITY
import com.torbefen.utils.AppConstants.Companion.OPTION_COUNTRY
import com.torbefen.utils.AppConstants.Companion.OPTION_LANGUAGES
import com.torbefen.utils.AppConstants.Companion.SELECTED_ITEMS
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.AppConstants.FragmentTransType
import com.torbefen.utils.AppConstants.OnboardingSteps
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.UtilFunctions.Companion.getFragmentBundles
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.fragment_onboarding_nationality.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Receives its own back-key events through OnKeyListener. It receives dialog results through the
 * two DropdownDialogListener callbacks, which rewrite the nationality and language text views.
 */
class OriginSelectionFragment : BaseFragment(), OnKeyListener,
    CountryDialogFragment.DropdownDialogListener, LanguageDialogFragment.DropdownDialogListener {

    /**
     * Starts as an empty Bundle, but initView replaces it with the fragment arguments, so it can
     * become null. The Next and Skip handlers write SELECTED_ITEMS into it. getUserAccountInfo
     * then passes this same object to GenderSelectionFragment or UploadPhotoFragment.
     */
    var bundle: Bundle? = Bundle()

    /**
     * Assigned only in initView, when arguments exist and the user type passes
     * isUserTypeStudentPermanentAndWorker. It is read only under that same check, in the Skip
     * handler and in getUserAccountInfo.
     */
    lateinit var selectedCountryId: String
    /**
     * Holds the country text carried between onboarding screens. Which argument key fills it
     * depends on the user type, as set in initView.
     */
    lateinit var countrySelected: String
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_onboarding_nationality, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and focused to receive hardware key events for onKey.
        // The order of the three setup calls below does not depend on one another, except that
        // initView needs the views to exist.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        setVectorIcon()
        initView()
        setCurrentProgress()
    }

    private fun initView() {
        bundle = arguments
        if (bundle != null) {
            // With no SELECTED_ITEMS entry this falls back to an empty string.
            countrySelected = bundle?.getString(SELECTED_ITEMS) ?: ""
            if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                // Here toString() on a missing key gives the text "null", unlike the empty-string
                // fallback two lines up. So after this block both strings are always initialized
                // for this user type, provided arguments were given.
                selectedCountryId = bundle?.getString(SELECTED_ITEMS).toString()
                countrySelected = bundle?.getString("COUNTRY_SELECTED").toString()
            }
        }
        // Re-enabled on every view creation, because the block below may disable it again.
        tv_nationality?.isEnabled = true
        if (null != SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY)) {
            tv_nationality?.text =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY)
            // When a state was saved earlier, the field shows city, state and nationality joined
            // by " | ". For example, "Pune", "Maharashtra" and "India" give "Pune | Maharashtra |
            // India". The field is then disabled so the country dialog cannot open.
            if (!SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY_STATE)
                    .isNullOrEmpty()
            ) {
                var originNationality =
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY_CITY)
                originNationality += " | "
                originNationality += SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY_STATE)
                originNationality += " | "
                originNationality += SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY)
                tv_nationality?.text = originNationality
                tv_nationality?.isEnabled = false
            }

        }
        if (null != SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE)) {
            tv_language.text =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE)
        }
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            // Skip sends the current arguments' country id and calls the APIs without checking or
            // saving nationality and language.
            btn_skip.setOnClickListener {
                bundle?.putString(SELECTED_ITEMS, selectedCountryId)
                callUserInfoAPI()
            }
        }
        btn_next.setOnClickListener {
            // Blank text, meaning empty or only whitespace, in either field shows a toast and
            // stops the click. In that case nothing is saved and no request is made.
            if (tv_nationality.text.isBlank() || tv_nationality.text.isNullOrEmpty()) {
                Toast.makeText(
                    context, "Please select your nationality/origin",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            if (tv_language.text.isBlank() || tv_language.text.isNullOrEmpty()) {
                Toast.makeText(
                    context, "Please select Language",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            if (!UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                // For the other user types, the carried country goes back into the shared bundle.
                // getUserAccountInfo later forwards that bundle.
                bundle?.putString(SELECTED_ITEMS, countrySelected)
            }
            // When a state exists, the field holds the combined "city | state | nationality" text.
            // Skipping the save keeps the plain NATIONALITY value that initView and
            // callAccountInfoAPI read.
            if (SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY_STATE)
                    .isNullOrEmpty()
            ) {
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.NATIONALITY,
                    tv_nationality?.text.toString().trim()
                )

            }
            // Saved as the comma-separated text built by onFinishSelectionLanguage.
            // callAccountInfoAPI later splits it back into a list.
            SharedPrefsUtils.setStringPreference(
                AppConstants.SAVESTATE.LANGUAGE,
                tv_language.text.toString(),
            )
            callUserInfoAPI()

        }

        tv_nationality?.setOnClickListener {
            // The current text goes into the dialog bundle alongside the option kind, so the
            // dialog gets the existing choice.
            val countryModelBundle = getFragmentBundles(
                OPTION_COUNTRY, tv_nationality.text.toString(),
                false, false
            )
            countryModelBundle.putString(AppConstants.FROM, "Origin")
            countryModelBundle.putString(AppConstants.COUNTRY_TYPE, COUNTRY_TYPE_NATIONALITY)
            val addDropdownDialog = CountryDialogFragment()
            addDropdownDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            addDropdownDialog.arguments = countryModelBundle
            // The target fragment lets the dialog reach this fragment, which implements its
            // listener, so the result lands in onFinishSelectionCountry.
            addDropdownDialog.setTargetFragment(this, 0)
            addDropdownDialog.show(
                requireActivity().supportFragmentManager,
                "add_dropdown_dialog"
            )
        }
        tv_language.setOnClickListener {
            // Passes the current language text the same way as the country dialog, but with a
            // different first flag. Both dialogs are shown under the same tag.
            val regionModelBundle = getFragmentBundles(
                OPTION_LANGUAGES, tv_language.text.toString(),
                true, false
            )
            val addDropdownDialog = LanguageDialogFragment()
            addDropdownDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            addDropdownDialog.arguments = regionModelBundle
            addDropdownDialog.setTargetFragment(this, 0)
            addDropdownDialog.show(
                requireActivity().supportFragmentManager,
                "add_dropdown_dialog"
            )
        }
    }

    private fun setVectorIcon() {
        // Loads vector drawables through AppCompatResources: a leading icon and a trailing down
        // arrow on each field. Without a context, both drawables are null and no icon is drawn.
        tv_nationality?.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_country) },
            null,
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) },
            null
        )

        tv_language?.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_language) },
            null,
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) },
            null
        )
    }

    private fun setCurrentProgress() {
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            // The step index differs by user type: 2 on the student, permanent and worker path, 4
            // otherwise. The cast below needs this fragment to be hosted by OnboardingActivity, or
            // it throws.
            OnboardingSteps.currentStep = 2
        } else {
            OnboardingSteps.currentStep = 4
        }
        (activity as OnboardingActivity).setStepsView()
    }

    override fun onFinishSelectionCountry(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {

        // Joins the selected keys with commas and drops the trailing comma. Keys "India" and
        // "Nepal" give "India,Nepal", in HashMap iteration order rather than pick order. An empty
        // set leaves the field as it was, and the values are only printed.
        if (selectedItemSet.size > 0) {
            var item = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                item += key + ","

            }

            tv_nationality?.text = item.substring(0, item.length - 1)
        }
    }

    override fun onFinishSelectionLanguage(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        // Same joining as the country callback. For example, keys "English" and "Hindi" become
        // "English,Hindi" in the language field.
        if (selectedItemSet.size > 0) {
            var item = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                item += key + ","

            }

            tv_language.text = item.substring(0, item.length - 1)
        }

    }

    private fun callUserInfoAPI() {
        // The service id string must be comma-separated integers. For example, "3, 7" becomes [3,
        // 7]. toInt throws on any other piece, and this parsing runs before the coroutine's try
        // block.
        setProgressDialogShow()
        var serviceId = ArrayList<Int>()
        val services = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.SERVICE_ID)
        if (!services.isNullOrEmpty()) {
            val string: String =
                services
            serviceId =
                ArrayList(string.trim().split(",").map { s -> s.trim().toInt() })
        }
        // Student, permanent and worker users send arrival country, province, city, month and year
        // from the earlier screens. On a 200 reply they continue to callAccountInfoAPI.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val studentInfoRequest = StudentRequestModel()
            studentInfoRequest.arrival_country =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            studentInfoRequest.services = serviceId
            studentInfoRequest.arrival_province =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            studentInfoRequest.arrival_city =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            studentInfoRequest.travelling_month =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)?.trim()
            studentInfoRequest.travelling_year =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)?.trim()
            val apiService = ApiHandler.getApiService()
            // GlobalScope is not tied to this fragment's lifecycle, so the reply can arrive after
            // the fragment is detached. The context check guards the toast against that case.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val result = apiService.setStudentInfo(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        studentInfoRequest
                    ).await()
                    setProgressDialogHide()
                    // Any other reply code only hides the progress dialog, with no message and no
                    // navigation. Only a thrown error shows the toast.
                    if (result.code == 200) {
                        callAccountInfoAPI()
                    }

                } catch (e: Throwable) {
                    setProgressDialogHide()
                    context?.let {
                        Toast.makeText(it, "Something went wrong. Please try again", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            val mentorInfoRequest = MentorRequestModel()
            // Mentors get the raw service id string, not the parsed integer list.
            mentorInfoRequest.service_offered = services
            mentorInfoRequest.service_at_country =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            mentorInfoRequest.service_at_city =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            mentorInfoRequest.service_at_province =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            val month: String? = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)
            // INTAKE and YEAR must be stored on this path, because a null result cannot be cast to
            // a non-null ArrayList. For example, "Jan, Feb" becomes ["Jan", "Feb"].
            mentorInfoRequest.service_month =
                month?.trim()?.split(",")?.map { it.trim() } as ArrayList<String>
            val year: String? = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)
            mentorInfoRequest.service_year =
                year?.trim()?.split(",")?.map { it.trim() } as ArrayList<String>

            // For professional mentors, COUNTRY can hold several countries. "Canada, India"
            // becomes ["Canada", "India"] in service_at_countries, and the single country field is
            // set to an empty string. If COUNTRY is empty, both fields stay as set above.
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)
            ) {
                val countries: String? =
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
                if (!countries.isNullOrEmpty()) {
                    mentorInfoRequest.service_at_countries =
                        ArrayList(countries.trim().split(",").map { it.trim() })
                    mentorInfoRequest.service_at_country = ""
                }
            }
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val result = apiService.setMentorInfo(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        mentorInfoRequest
                    ).await()
                    setProgressDialogHide()
                    // On success the mentor branch skips callAccountInfoAPI. So for mentors this
                    // screen does not send the language, gender and origin fields.
                    if (result.code == 200) {
                        getUserAccountInfo()
                    }

                } catch (e: Throwable) {
                    setProgressDialogHide()
                    context?.let {
                        Toast.makeText(it, "Something went wrong. Please try again", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

    }

    /**
     * Builds the account request only from preferences, and sets each field only when its key is
     * stored. Keys that are not stored leave the model's defaults in place.
     */
    internal fun callAccountInfoAPI() {
        setProgressDialogShow()
        val accountInfoRequest = AccountRequestModel()

        if (null != SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE)) {
            val language: String? =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE)
            // The null check above makes the not-null assertion hold. "English, Hindi" becomes
            // ["English", "Hindi"].
            accountInfoRequest.languages =
                language?.trim()?.split(",")?.map { it.trim() }!! as ArrayList<String>

        }
        if (null != SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.GENDER)) {
            val sexValue: String? =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.GENDER)
            accountInfoRequest.sex = sexValue?.trim().toString()

        }


        if (null != SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY)) {

            val region: String? =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY)
            // Sends the plain nationality saved by the Next handler, not the combined city and
            // state text shown in the field.
            accountInfoRequest.origin = region?.trim().toString()
        }
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val result =
                    apiService.setAccountInfo(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        accountInfoRequest
                    )
                        .await()
                setProgressDialogHide()
                // A 200 reply goes on to getUserAccountInfo. Other codes stop the chain after
                // hiding the progress dialog.
                if (result.code == 200) {
                    getUserAccountInfo()
                }

            } catch (e: Throwable) {
                setProgressDialogHide()
                context?.let {
                    Toast.makeText(it, "Something went wrong. Please try again", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    internal fun getUserAccountInfo() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val result =
                    apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                        .await()
                setProgressDialogHide()
                if (result.code == 200) {
                    // Stores the fetched account and then reads it back. If the read-back is null,
                    // no branch below runs and the screen stays put.
                    saveToUserPreferenceAccountInfo(result)
                    val accountInfo = getUserPreferenceAccountInfo()
                    // Outside the student, permanent and worker flow, re-reads SELECTED_ITEMS, which
                    // the Next handler just wrote into the same bundle, before passing it on.
                    if (bundle != null && !UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                        countrySelected = bundle?.getString(SELECTED_ITEMS) ?: ""
                        bundle?.putString(SELECTED_ITEMS, countrySelected)
                    }

                    if (accountInfo != null) {
                        // The branch order decides the route. The student-type check comes first,
                        // then service provider, then login type "knowhassles", and otherwise the
                        // upload-photo step. A service provider with that login type therefore
                        // goes to ProfileOriginSelectionFragment.
                        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                            // Student-type users get a fresh bundle with the country id and
                            // country text under the same keys that initView reads.
                            val bundle1 = Bundle()
                            bundle1.putString(SELECTED_ITEMS, selectedCountryId)
                            bundle1.putString("COUNTRY_SELECTED", countrySelected)
                            fragmentTransaction(
                                R.id.container,
                                FragmentTransType.REPLACE_FRAGMENT,
                                ServiceListFragment(),
                                true,
                                bundle1
                            )
                        } else if (UtilFunctions.isServiceProvider()) {
                            // if service provider
                            var bundle1 = Bundle()
                            bundle1.putString(
                                FirEventKey.screenName,
                                FirEventScreen.countryLanguageSelection
                            )
                            // The user id is added to the analytics bundle only when stored
                            // account info exists.
                            if (getUserPreferenceAccountInfo() != null) {
                                bundle1.putString(
                                    FirEventKey.userId,
                                    getUserPreferenceAccountInfo()?.data?.user_id
                                )
                            }
                            FirebaseUtils.addFirebaseEvent(
                                activity,
                                FirEventName.nextButton,
                                bundle1
                            )

                            // A fresh empty bundle replaces the analytics one, so the event keys
                            // are not handed to ProfileOriginSelectionFragment as arguments.
                            bundle1 = Bundle()
                            fragmentTransaction(
                                R.id.container,
                                FragmentTransType.REPLACE_FRAGMENT,
                                ProfileOriginSelectionFragment(),
                                true,
                                bundle1
                            )
                        } else if (accountInfo.data.login_type == "knowhassles") {
                            // if normal user
                            var bundle1 = Bundle()
                            bundle1.putString(
                                FirEventKey.screenName,
                                FirEventScreen.countryLanguageSelection
                            )
                            if (getUserPreferenceAccountInfo() != null) {
                                bundle1.putString(
                                    FirEventKey.userId,
                                    getUserPreferenceAccountInfo()?.data?.user_id
                                )
                            }
                            FirebaseUtils.addFirebaseEvent(
                                activity,
                                FirEventName.nextButton,
                                bundle1
                            )

                            // Forwards the shared bundle, including SELECTED_ITEMS, rather than
                            // the analytics bundle logged just above.
                            fragmentTransaction(
                                R.id.container,
                                FragmentTransType.REPLACE_FRAGMENT,
                                GenderSelectionFragment(),
                                true,
                                bundle
                            )
                        } else {
                            var bundle1 = Bundle()
                            bundle1.putString(
                                FirEventKey.screenName,
                                FirEventScreen.countryLanguageSelection
                            )
                            if (getUserPreferenceAccountInfo() != null) {
                                bundle1.putString(
                                    FirEventKey.userId,
                                    getUserPreferenceAccountInfo()?.data?.user_id
                                )
                            }
                            FirebaseUtils.addFirebaseEvent(
                                activity,
                                FirEventName.nextButton,
                                bundle1
                            )

                            // Like the gender route, this route receives the shared bundle with
                            // the carried country.
                            fragmentTransaction(
                                R.id.container,
                                FragmentTransType.REPLACE_FRAGMENT,
                                UploadPhotoFragment(),
                                true,
                                bundle
                            )
                        }
                    }
                }

            } catch (e: Throwable) {
                setProgressDialogHide()
                context?.let {
                    Toast.makeText(it, "Something went wrong. Please try again", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Reacting only on key release logs one event per press, not one for the down event and
        // another for the up event. Returning false leaves the key unconsumed, so normal back
        // navigation still runs.
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonPressed()
        }
        return false
    }

    fun onBackButtonPressed() {
        // This analytics bundle is local to the back-button event and shadows the bundle field.
        // Because of that, the navigation arguments are left untouched.
        val bundle = Bundle()
        bundle.putString(
            FirEventKey.screenName,
            AppConstants.FirEventScreen.countryLanguageSelection
        )
        if (getUserPreferenceAccountInfo() != null) {
            bundle.putString(
                FirEventKey.userId,
                getUserPreferenceAccountInfo()?.data?.user_id
            )
        }

        FirebaseUtils.addFirebaseEvent(activity, FirEventName.onbordingBackBtn, bundle)
    }
}
