/*
 * Runs one onboarding step where the user picks countries of origin in a country dialog, saves
 * them to the server, then moves on to the next screen. Tapping the nationality field opens
 * CountryDialogFragment, which reports back through onFinishSelectionCountry; that method writes
 * the chosen names into the field. The field's text is the only state shared between choosing and
 * submitting. Next reads that text and posts it in callAccountInfoAPI. On code 200 it calls
 * getUserAccountInfo, which caches the account and picks the next screen by login type. The back
 * key only logs an analytics event.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.AppConstants.FragmentTransType.REPLACE_FRAGMENT
import com.torbefen.utils.AppConstants.OnboardingSteps
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

class ProfileOriginSelectionFragment : BaseFragment(), CountryDialogFragment.DropdownDialogListener, View.OnKeyListener {
    /**
     * Passed as the arguments of whichever fragment comes next; nothing in this class puts values
     * into it.
     */
    var bundle: Bundle = Bundle()

    /**********Override Methods**********/

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_profile_origin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and hold focus, or the key listener set below never
        // receives the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        setVectorIcon()
        initView()
        setCurrentProgress()
    }

    /**********Click Listener**********/
    private fun initView() {
        view?.findViewById<Button>(R.id.btn_next)?.setOnClickListener {
            // An empty or whitespace-only field shows a toast and makes no request.
            if (requireView().findViewById<TextView>(R.id.tv_nationality).text.isNullOrBlank() ||
                    requireView().findViewById<TextView>(R.id.tv_nationality).text?.length == 0) {
                Toast.makeText(context, "Please select a country/origin", Toast.LENGTH_LONG).show()
            } else {
                val allCountriesOnly = view?.findViewById<TextView>(R.id.tv_nationality)!!.text!!.toString()
                // Exact match after trimming: "All Countries" gives true. A mixed list such as
                // "All Countries,Spain" cannot reach here, because onFinishSelectionCountry
                // collapses any selection containing that key to it alone.
                val allCountries = allCountriesOnly.trim().toString() == "All Countries"
                callAccountInfoAPI(allCountries)
            }
        }
        view?.findViewById<TextView>(R.id.tv_nationality)?.setOnClickListener {
            // The bundle carries the current field text along with the country option. The extra
            // keys mark this as a nationality-type, all-countries list.
            val bundle = UtilFunctions.getFragmentBundles(AppConstants.OPTION_COUNTRY, requireView().findViewById<TextView>(R.id.tv_nationality).text.toString(), true, false)
            bundle.putString(AppConstants.FROM, "all_countries")
            bundle.putString(AppConstants.COUNTRY_TYPE, AppConstants.COUNTRY_TYPE_NATIONALITY)
            val newFragment = CountryDialogFragment()
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            newFragment.arguments = bundle
            // This fragment is set as the dialog's target, so the dialog can deliver its result to
            // onFinishSelectionCountry.
            newFragment.setTargetFragment(this@ProfileOriginSelectionFragment, 0)
            newFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }
    }

    /**********Util Functions**********/
    private fun setVectorIcon() {
        // Sets a country icon on the left and an arrow on the right. If there is no context, both
        // drawables are null.
        view?.findViewById<TextView>(R.id.tv_nationality)?.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_country) }, null, context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) }, null)
    }

    private fun setCurrentProgress() {
        // Sets the shared step counter before the activity redraws its step view. The cast throws
        // if the host is not OnboardingActivity.
        OnboardingSteps.currentStep = 5
        (activity as OnboardingActivity).setStepsView()
    }

    /**********Util Interface**********/

    override fun onFinishSelectionCountry(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        // Joins the selected keys with commas in HashMap iteration order. Keys A and B give
        // "A,B,", then the trailing comma is cut, leaving "A,B".
        var text = ""
        if (selectedItemSet.size > 0) {
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                text += "$key,"

                // Once "All Countries" is seen, any names gathered so far are dropped and the loop
                // stops, so the field shows only that entry.
                if (key == "All Countries") {
                    text = "$key,"
                    break
                }
            }
            // Runs only for a non-empty map; an empty selection leaves the field's text unchanged.
            view?.findViewById<TextView>(R.id.tv_nationality)?.text = text.substring(0, text.length - 1)
        }
    }

    /**********API Functions**********/
    private fun callAccountInfoAPI(allCountries: Boolean) {
        setProgressDialogShow()
        val userAccountInfoModel = MentorRequestModel()
        if (allCountries) {
            // Sends a one-element list holding an empty string rather than any country names.
            userAccountInfoModel.service_for_origins = arrayListOf("")
        } else {
            // Splits on commas without trimming, so "A,B" becomes ["A","B"].
            userAccountInfoModel.service_for_origins = (view?.findViewById<TextView>(R.id.tv_nationality)?.text.toString()).split(",")
        }
        val api = ApiHandler.getApiService()
        // Runs on the main dispatcher, so the UI calls after await are on the UI thread; await
        // suspends without blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = api.setMentorInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), userAccountInfoModel).await()
                setProgressDialogHide()
                // A code other than 200 just hides the dialog and keeps the user on this screen.
                if (response.code == 200) {
                    getUserAccountInfo()
                }
            } catch (e: HttpException) {
                // Any failure hides the progress dialog, shows no message and does not navigate.
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    internal fun getUserAccountInfo() {
        setProgressDialogShow()
        val api = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // A second request made only after the save succeeds; it refetches the account
                // with the same stored token.
                val response = api.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)).await()
                setProgressDialogHide()
                if (response.code == 200) {
                    // The response is stored first and then read back from preferences, so the
                    // branch below uses the cached copy.
                    saveToUserPreferenceAccountInfo(response)
                    val userPreferenceAccountInfo = getUserPreferenceAccountInfo()
                    if (userPreferenceAccountInfo != null) {
                        // If data is null, the !! throws inside the try block; the catch below
                        // then swallows it without navigating. Login type "knowhassles" goes to
                        // gender selection, and any other type goes to photo upload. Both branches
                        // log the same next-button event first.
                        if (userPreferenceAccountInfo.data!!.login_type == "knowhassles") {
                            val bundle: Bundle = Bundle()
                            bundle.putString(FirEventKey.screenName, FirEventScreen.countryLanguageSelection)
                            if (getUserPreferenceAccountInfo() != null) {
                                bundle.putString(FirEventKey.userId, getUserPreferenceAccountInfo()?.data?.user_id)
                            }
                            FirebaseUtils.addFirebaseEvent(activity, FirEventName.nextButton, bundle)
                            fragmentTransaction(R.id.onboardingContainer, REPLACE_FRAGMENT, GenderSelectionFragment(), true, this@ProfileOriginSelectionFragment.bundle)
                        } else {
                            val bundle: Bundle = Bundle()
                            bundle.putString(FirEventKey.screenName, FirEventScreen.countryLanguageSelection)
                            if (getUserPreferenceAccountInfo() != null) {
                                bundle.putString(FirEventKey.userId, getUserPreferenceAccountInfo()?.data?.user_id)
                            }
                            FirebaseUtils.addFirebaseEvent(activity, FirEventName.nextButton, bundle)
                            fragmentTransaction(R.id.onboardingContainer, REPLACE_FRAGMENT, UploadPhotoFragment(), true, this@ProfileOriginSelectionFragment.bundle)
                        }
                    }
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    //Override Method on back button pressed
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Matching only ACTION_UP logs one event per press. Returning false leaves the back key
        // unconsumed, so normal back handling still runs.
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonPressed()
        }
        return false
    }

    /**
     * Only records the back-press analytics event with the screen name and, when cached, the user
     * id; it does not navigate.
     */
    fun onBackButtonPressed() {
        val bundle: Bundle = Bundle()
        bundle.putString(FirEventKey.screenName, FirEventScreen.countryLanguageSelection)
        if (getUserPreferenceAccountInfo() != null) {
            bundle.putString(FirEventKey.userId,
                    getUserPreferenceAccountInfo()?.data?.user_id)
        }
        FirebaseUtils.addFirebaseEvent(activity, FirEventName.onbordingBackBtn,
                bundle)
    }
}
