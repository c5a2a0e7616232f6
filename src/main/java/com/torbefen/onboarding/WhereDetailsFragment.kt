/*
 * Runs the onboarding screen where the user picks one or more countries and, for some user types,
 * a moving type, then saves the choice and moves to the next step. initView reads the user type
 * and saved state from SharedPrefsUtils to set the title, prefill the country and read the
 * fragment arguments, then wires the next button and the two pickers. The pickers report back
 * through the two listener callbacks, which fill countryIdList and the text views. The next button
 * writes the selection to preferences, logs an analytics event, sends the country to the server
 * through callAccountInfoAPI and replaces this fragment. setCurrentProgress changes the static
 * counters in AppConstants.OnboardingSteps, so calling it again on any instance affects the step
 * indicator everywhere.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.Data
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.AppConstants.SAVESTATE
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.retrofit.ApiHandler

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_onboarding_where.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements both dropdown listener interfaces so the country and moving-type dialogs can hand
 * their selections back. The key listener is there to catch the back key.
 */
class WhereDetailsFragment : BaseFragment(), CountryDialogFragment.DropdownDialogListener,
        BasicDialogFragment.DropdownDialogListener, View.OnKeyListener {

    /**
     * Comma-separated country ids with a trailing comma, for example "5,9," after picking two
     * countries. It is rebuilt on each country pick, or restored from SAVESTATE.COUNTRY_ID, and it
     * becomes null if that preference is absent.
     */
    var countryIdList: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_where, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and focused to receive key events; without this, onKey
        // never sees the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        setVectorIcon()
        initView()
    }

    private fun setVectorIcon() {
        // Both pickers get the same left icon and right arrow. If the fragment has no context,
        // context?.let yields null and that side is drawn without an icon.
        tv_country.setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                            it,
                            R.drawable.ic_country
                    )
                },
                null,
                context?.let {
                    AppCompatResources.getDrawable(
                            it,
                            R.drawable.ic_arrow_down
                    )
                },
                null
        )
        tv_domastically.setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                            it,
                            R.drawable.ic_country
                    )
                },
                null,
                context?.let {
                    AppCompatResources.getDrawable(
                            it,
                            R.drawable.ic_arrow_down
                    )
                },
                null
        )
    }

    /**
     * Filled from the COUNTRY_SELECTED argument only for local buddy and professional mentor
     * users, and passed to the country dialog as ALL_ITEMS. For other user types it stays "".
     */
    var serviceCountryList: String? = ""
    /**
     * True when the IS_SERVICE_POST argument is set; it picks both the step counting and the next
     * destination.
     */
    private var postLandingFlag = false
    /**
     * Per-instance guard so that repeated setCurrentProgress calls, one on each onViewCreated,
     * increment totalSteps only once for this fragment object.
     */
    private var stepCounted = false
    private fun initView() {
        // equals with ignoreCase true also works on a null preference and returns false, so an
        // unset user type gets the study title.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                        .equals(AppConstants.USERTYPE_LOCAL_BUDDY, true) || SharedPrefsUtils
                        .getStringPreference(AppConstants.USERTYPE)
                        .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
        ) {
            //LOCAL BUDDY or PROF MENTOR
            tv_title.text =
                    resources.getString(R.string.country_where_to_offer_service)
        } else {
            tv_title.text =
                    resources.getString(R.string.i_am_planning_to_study_in)
        }

        // Restores an earlier country choice. The moving-type picker is made visible only here and
        // after a fresh country pick, and only for the student, permanent and worker types.
        if (SharedPrefsUtils.getStringPreference(SAVESTATE.COUNTRY) != null) {
            tv_country.text =
                    SharedPrefsUtils.getStringPreference(SAVESTATE.COUNTRY)
            countryIdList = SharedPrefsUtils.getStringPreference(SAVESTATE.COUNTRY_ID)
            if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                tv_domastically.visibility = View.VISIBLE
            }
        }

        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(
                        AppConstants.USERTYPE_LOCAL_BUDDY,
                        true
                )
                || SharedPrefsUtils
                        .getStringPreference(AppConstants.USERTYPE)
                        .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
        ) {
            // These must be read before setCurrentProgress below, which branches on
            // postLandingFlag.
            serviceCountryList = arguments?.getString("COUNTRY_SELECTED")
            postLandingFlag = arguments?.getBoolean("IS_SERVICE_POST") ?: false
        }

        setCurrentProgress()
        btn_next.setOnClickListener {
            val bundle = Bundle()
            // Stores the country text with its commas stripped, so "Canada,Germany" becomes
            // "CanadaGermany". For a professional mentor outside the post flow, the next statement
            // overwrites it with the unstripped text.
            SharedPrefsUtils.setStringPreference(
                    SAVESTATE.COUNTRY,
                    tv_country.text.toString().replace(",", "")
            )
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                            .equals(AppConstants.USERTYPE_PROF_MENTOR, true) && !postLandingFlag
            ) {
                SharedPrefsUtils
                        .setStringPreference(SAVESTATE.COUNTRY, tv_country.text.toString())
            }
            // Skipped when no ids were restored or picked, so a null is never written to
            // preferences.
            if (countryIdList != null) {
                SharedPrefsUtils.setStringPreference(SAVESTATE.COUNTRY_ID, countryIdList!!)
            }
            val eventBundle = Bundle()
            eventBundle.putString(
                    FirEventKey.screenName,
                    FirEventScreen.whenNwhere
            )
            if (getUserPreferenceAccountInfo() != null) {
                eventBundle.putString(
                        FirEventKey.userId,
                        getUserPreferenceAccountInfo()?.data?.user_id
                )
            }

            FirebaseUtils.addFirebaseEvent(
                    activity,
                    FirEventName.nextButton,
                    eventBundle
            )
            // The preferences above are already written and the event already logged, even if this
            // check then blocks navigation.
            if (tv_country.text.isNotBlank() &&
                    tv_country.text.isNotEmpty()
            ) {
                // User types other than local buddy and professional mentor must also choose a
                // moving type before continuing.
                if (!(SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(
                                AppConstants.USERTYPE_LOCAL_BUDDY,
                                true
                        ) || SharedPrefsUtils
                                .getStringPreference(AppConstants.USERTYPE)
                                .equals(AppConstants.USERTYPE_PROF_MENTOR, true))
                ) {
                    if (tv_domastically.text.isNotBlank() &&
                            tv_domastically.text.isNotEmpty()
                    ) {
                        bundle.putString(
                                AppConstants.SELECTED_ITEMS,
                                countryIdList
                        )

                        bundle.putString(
                                "COUNTRY_SELECTED",
                                tv_country.text.toString()
                        )

                        // Compares the displayed text with the localized "internationally" string.
                        // Any other choice, or a different locale string, gives false.
                        val isInternationally: Boolean =
                                (tv_domastically.text.toString() == resources
                                        .getString(R.string.internationally))
                        SharedPrefsUtils.setBooleanPreference(SAVESTATE.ISINTERNATIONALLY, isInternationally)
                        // The request runs in the background while the fragment is replaced at
                        // once; navigation does not wait for the server reply.
                        callAccountInfoAPI(isInternationally)
                        fragmentTransaction(
                                R.id.flFrame,
                                AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                                OriginSelectionFragment(),
                                true,
                                bundle
                        )
                    } else {
                        Toast.makeText(context, "Please select your moving type", Toast.LENGTH_LONG)
                                .show()
                    }
                } else {
                    // Passing null leaves international_user unset on the request for these user
                    // types.
                    callAccountInfoAPI(null)
                    // In the service-post flow the country text goes to CityProvinceFragment under
                    // ALL_ITEMS. Otherwise OriginSelectionFragment opens with no arguments.
                    if (postLandingFlag) {
                        bundle.putString(
                                AppConstants.ALL_ITEMS,
                                tv_country.text.toString()
                        )
                        fragmentTransaction(
                                R.id.flFrame,
                                AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                                CityProvinceFragment(),
                                true,
                                bundle
                        )

                    } else {
                        fragmentTransaction(
                                R.id.flFrame,
                                AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                                OriginSelectionFragment(),
                                true,
                                null
                        )
                    }

                }


            } else {
                Toast.makeText(context, "Please select Country", Toast.LENGTH_LONG)
                        .show()
            }
        }
        tv_country.setOnClickListener {
            val customDialog = CountryDialogFragment()
            customDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            val title: String
            // Passed as the third argument of getFragmentBundles, which the moving-type call names
            // multiselection. Only professional mentors outside the post flow get a multi-select
            // country list.
            val isProfMentor =
                    SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                            .equals(AppConstants.USERTYPE_PROF_MENTOR, true) && !postLandingFlag

            // TextUtils.isEmpty treats both null and "" as empty. In that case the title falls
            // back to the text currently shown.
            title = if (!TextUtils.isEmpty(
                            SharedPrefsUtils.getStringPreference(SAVESTATE.COUNTRY)
                    )
            ) {
                SharedPrefsUtils.getStringPreference(SAVESTATE.COUNTRY) ?: ""
            } else {
                tv_country.text.toString()
            }
            val bundle =
                    UtilFunctions.getFragmentBundles(
                            AppConstants.OPTION_COUNTRY,
                            title,
                            isProfMentor,
                            false
                    )
            bundle.putString(AppConstants.COUNTRY_TYPE, AppConstants.COUNTRY_TYPE_COUNTRY)
            bundle.putString(
                    AppConstants.ALL_ITEMS,
                    serviceCountryList
            )
            customDialog.arguments = bundle
            // Makes this fragment the dialog's target with request code 0.
            // onFinishSelectionCountry below is the matching listener method.
            customDialog.setTargetFragment(
                    this,
                    0
            )
            // Both pickers use the same tag "add_dropdown_dialog".
            customDialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        tv_domastically.setOnClickListener {
            val customDialog = BasicDialogFragment()
            customDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)

            val bundle =
                    UtilFunctions.getFragmentBundles(
                            AppConstants.OPTION_MOVING_TYPE,
                            "",
                            multiselection = false,
                            fromActivity = false
                    )
            // The choices come from UtilFunctions. onFinishSelectionItem later shows the chosen
            // value, and the next button compares that value with the internationally string.
            bundle.putStringArrayList(
                    AppConstants.ALLITEMSLIST,
                    UtilFunctions.getDomesticallyOrInternationallyList(context)
            )
            customDialog.arguments = bundle
            customDialog.setTargetFragment(
                    this,
                    0
            )
            customDialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

    }

    /**
     * Each call sets currentStep and, on this fragment's first call only, increments totalSteps
     * (or sets it to 3), then redraws the steps. The cast means the host activity must be an OnboardingActivity.
     */
    private fun setCurrentProgress() {

        // Student, permanent and worker users are on step 1. This branch leaves totalSteps and
        // stepCounted untouched.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            AppConstants.OnboardingSteps.currentStep = 1
        } else {
            AppConstants.OnboardingSteps.currentStep = 2
            if (!postLandingFlag) {
                if (getUserPreferenceAccountInfo()?.data?.login_type == "knowhassles") {
                    // Because totalSteps is static, each new instance of this fragment increments
                    // it once more. Other login types pin it to 3 instead.
                    if (!stepCounted) AppConstants.OnboardingSteps.totalSteps++
                } else {
                    AppConstants.OnboardingSteps.totalSteps = 3
                }
            } else {
                if (!stepCounted) AppConstants.OnboardingSteps.totalSteps++
            }
            stepCounted = true
        }
        (activity as OnboardingActivity).setStepsView()
    }

    private fun callAccountInfoAPI(isInternationally: Boolean?) {
        // The progress dialog is shown before the request. Both the success and the failure path
        // hide it again.
        setProgressDialogShow()
        var accountRequestModel = AccountRequestModel()
        // A null countryIdList becomes the string "null" here. Trimming keeps the trailing comma,
        // so "5,9," is sent as is.
        accountRequestModel.country_code = countryIdList.toString().trim()
        if (isInternationally != null)
            accountRequestModel.international_user = isInternationally
        val service = ApiHandler.getApiService()
        // The application context is captured before the coroutine starts, so the failure toast
        // can still be shown if the fragment has detached by then.
        val appContext = context?.applicationContext

        // GlobalScope is not tied to the fragment's lifecycle, so the request keeps running after
        // navigation. Dispatchers.Main lets the callbacks touch the UI.
        GlobalScope.launch(Dispatchers.Main) {
            val jobs = service.setAccountInfo(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    accountRequestModel
            )
            try {
                // Success only hides the progress dialog; nothing from the response is read.
                val response = jobs.await()
                setProgressDialogHide()
            } catch (ex: Throwable) {
                // Request failures hide the progress dialog and tell the user.
                setProgressDialogHide()
                appContext?.let {
                    Toast.makeText(it, "Your selection could not be saved. Please try again.", Toast.LENGTH_LONG)
                            .show()
                }
            }
        }
    }

    /**
     * Keys are country names and values carry country_id. For example, {Canada → 5, Germany → 9}
     * gives the text "Canada,Germany" and countryIdList "5,9,", in HashMap iteration order rather
     * than the order the user tapped.
     */
    override fun onFinishSelectionCountry(
            selectedItemSet: HashMap<String, Data>,
            clickedItem: String?
    ) {
        // An empty set or another option type is ignored, so the previous selection stays as it
        // was.
        if (selectedItemSet.size > 0 && clickedItem == AppConstants.OPTION_COUNTRY) {
            var names = ""
            countryIdList = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                names += "$key,"
                countryIdList += "${value.country_id},"
            }
            // The synthetic view can be null once the fragment's view is destroyed, because the
            // dialog may call back late.
            if (tv_country != null) {
                tv_country.text = names.substring(0, names.length - 1)
            }
            // A new country clears the later onboarding answers (province, city, intake and year),
            // since they depended on the old one.
            SharedPrefsUtils.setStringPreference(
                    SAVESTATE.PROVINCE,
                    ""
            )
            SharedPrefsUtils.setStringPreference(
                    SAVESTATE.CITY,
                    ""
            )
            SharedPrefsUtils.setStringPreference(
                    SAVESTATE.INTAKE,
                    ""
            )
            SharedPrefsUtils.setStringPreference(
                    SAVESTATE.YEAR,
                    ""
            )
            // For these user types the stored service choice is also cleared, and the moving-type
            // picker is revealed.
            if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
                SharedPrefsUtils.setStringPreference(
                        SAVESTATE.SERVICE_ID,
                        ""
                )
                SharedPrefsUtils.setStringPreference(
                        SAVESTATE.SERVICE,
                        ""
                )
                tv_domastically?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keys are ids and values are display names. Only the names are shown, and the ids string is
     * built but not stored.
     */
    override fun onFinishSelectionItem(selectedItemSet: HashMap<String, String>, clickedItem: String?) {
        if (clickedItem == AppConstants.OPTION_MOVING_TYPE && selectedItemSet.size > 0) {
            var names = ""
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                names += "$value,"
                ids += "$key,"
            }
            // Drops the trailing comma, so a single pick "Internationally," shows as
            // "Internationally".
            tv_domastically.text = names.substring(0, names.length - 1)
        }
    }

    /**
     * Acts only on the release of the back key. It returns false so the event is not consumed and
     * the normal back handling still runs.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackButtonPressed()
            }
        }
        return false
    }

    /**
     * Only logs the back-button analytics event; going back is left to the normal back handling.
     */
    fun onBackButtonPressed() {
        val bundle = Bundle()
        bundle.putString(
                FirEventKey.screenName,
                FirEventScreen.whenNwhere
        )
        if (getUserPreferenceAccountInfo() != null) {
            bundle.putString(
                    FirEventKey.userId,
                    getUserPreferenceAccountInfo()?.data?.user_id
            )
        }

        FirebaseUtils.addFirebaseEvent(
                activity,
                FirEventName.onbordingBackBtn,
                bundle
        )
    }
}
