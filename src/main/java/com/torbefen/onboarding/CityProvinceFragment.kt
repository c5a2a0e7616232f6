/*
 * Runs the onboarding step where the user picks a province and then a city within the country
 * passed in the arguments. An API call loads dropdown data in a coroutine and fills a province
 * list and a province-to-cities map; the province and city fields each open a
 * DropdownDialogFragment fed with the matching list. The dialog's choice comes back through
 * onFinishSelection, which writes the field text and recomputes the city list. Next checks both
 * fields, saves them to shared preferences, logs an analytics event and replaces the screen with
 * one of two fragments, depending on the stored user type.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment.STYLE_NORMAL
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.Data
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.DropdownDialogFragment
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Serves as the target fragment of the dropdown dialogs and as the key listener for its own root
 * view.
 */
class CityProvinceFragment : BaseFragment(), DropdownDialogFragment.DropdownDialogListener, View.OnKeyListener {
    /**
     * Assigned only inside the arguments block of initView, yet read by the province click handler
     * and by the coroutine in callApi, so the fragment must be created with arguments.
     */
    lateinit var countrySelected : String
    /**
     * Province names for the selected country, in API order; empty until callApi succeeds.
     */
    var provincesList : ArrayList<String> = arrayListOf()
    /**
     * Maps each province name to its cities; onFinishSelection and callApi search it by trimmed
     * key to fill citiesList.
     */
    var citiesMap = hashMapOf<String, ArrayList<String>>()
    /**
     * Cities offered by the city dialog, always the entry of citiesMap for the province currently
     * shown, or empty when none matches.
     */
    var citiesList : ArrayList<String> = arrayListOf()
    /**
     * Held so onDestroyView can cancel the GlobalScope request, which would otherwise outlive the
     * view.
     */
    private var dropdownJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_cityprovince, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root view must be focusable and focused to receive key events, without which onKey
        // never sees the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        setVectorIcon()
        initView()
        setCurrentProgress()
    }

    private fun initView() {
        // The coroutine is dispatched to the main thread rather than run at once, so its body
        // starts only after initView returns, by which point countrySelected and the restored
        // province text are set.
        callApi()

        // Local buddies and professional mentors get the "offer service" title; every other user
        // type gets the "planning to go" title.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
            || SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true)
        ) {
            view?.findViewById<TextView>(R.id.tv_title)?.text =
                resources.getString(R.string.where_to_offer_service)
        } else {
            view?.findViewById<TextView>(R.id.tv_title)?.text =
                resources.getString(R.string.where_are_you_planning_to_go)
        }

        arguments?.let {
            // A missing key yields an empty string, which in callApi matches only a country whose
            // name is also empty.
            countrySelected = it.getString(AppConstants.ALL_ITEMS) ?: ""
            if (countrySelected.equals(AppConstants.UNITED_KINGDOM, true)) view?.findViewById<TextView>(R.id.tv_province)?.hint = resources.getString(R.string.country)
        }

        // Fields are restored from values saved by a previous press of Next, so returning to this
        // step shows the earlier choice.
        if(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE) != null)
            view?.findViewById<TextView>(R.id.tv_province)?.text =  SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)
        if(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY) != null)
            view?.findViewById<TextView>(R.id.tv_city)?.text =  SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)

        view?.findViewById<Button>(R.id.btn_next)?.setOnClickListener {
            // A blank province or city stops Next with a toast before anything is logged or saved.
            if ((view?.findViewById<TextView>(R.id.tv_province)!!.text.isNullOrBlank() || view?.findViewById<TextView>(R.id.tv_province)?.text?.length == 0)) {
                Toast.makeText(context, "Please select Province", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if ((view?.findViewById<TextView>(R.id.tv_city)!!.text.isNullOrBlank() || view?.findViewById<TextView>(R.id.tv_city)?.text?.length == 0)) {
                Toast.makeText(context, "Please select City from the selected Province", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val bundle = Bundle()
            bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.visitingLocation)
            if(getUserPreferenceAccountInfo() != null)
                bundle.putString(AppConstants.FirEventKey.userId, getUserPreferenceAccountInfo()?.data?.user_id)
            FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.nextButton, bundle)

            // These are the only writes of the saved province and city, so they change only when
            // both fields are valid.
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.PROVINCE, view?.findViewById<TextView>(R.id.tv_province)?.text.toString())
            SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.CITY, view?.findViewById<TextView>(R.id.tv_city)?.text.toString())

            // The same two user types as the title check go to OriginSelectionFragment; all others
            // go to WhenToGoFragment.
            if (!SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
                && !SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, true))
                fragmentTransaction(
                    R.id.fl_onboard,
                    AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                    WhenToGoFragment(),
                    true,
                    null
                )
            else
                fragmentTransaction(
                    R.id.fl_onboard,
                    AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                    OriginSelectionFragment(),
                    true,
                    null
                )
        }

        view?.findViewById<TextView>(R.id.tv_province)?.setOnClickListener {
            var tempProvince = ""
            // The displayed text takes priority. The saved value, which changes only when Next is
            // pressed, is used only when no province is shown.
            tempProvince = if(TextUtils.isEmpty(view?.findViewById<TextView>(R.id.tv_province)?.text) && !TextUtils.isEmpty(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)))
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE).toString()
            else{
                 view?.findViewById<TextView>(R.id.tv_province)?.text.toString()
            }

            // onFinishSelection tells the two dialogs apart by comparing clickedItem with these
            // same option constants.
            val bundle: Bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_PROVINCE,
                tempProvince,
                false,
                false
            )

            if (countrySelected.equals(AppConstants.UNITED_KINGDOM, true))
                bundle.putBoolean(AppConstants.HAS_UK, true)
            else
                bundle.putBoolean(AppConstants.HAS_UK, false)

            // The list is passed as one string joined with ", ", for example Ontario and Quebec
            // become "Ontario, Quebec"; before the API answers it is empty.
            bundle.putString(AppConstants.ALL_ITEMS, provincesList.joinToString())
            val dropdownDialog = DropdownDialogFragment()
            dropdownDialog.setStyle(STYLE_NORMAL, R.style.CustomDialog)
            dropdownDialog.arguments = bundle
            // Registers this fragment as the dialog's target with request code 0.
            dropdownDialog.setTargetFragment(this, 0)
            dropdownDialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        view?.findViewById<TextView>(R.id.tv_city)?.setOnClickListener {
            // Cities depend on the chosen province, so the city dialog opens only once a province
            // is shown.
            if (view?.findViewById<TextView>(R.id.tv_province)!!.text.isNullOrBlank() || view?.findViewById<TextView>(R.id.tv_province)?.text?.length == 0) {
                Toast.makeText(context, "Please select Province first", Toast.LENGTH_LONG).show()
            } else {
                var tempCity = ""
                // As for the province, the displayed city takes priority over the saved one.
                tempCity = if(TextUtils.isEmpty(view?.findViewById<TextView>(R.id.tv_city)?.text) && !TextUtils.isEmpty(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)))
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY).toString()
                else{
                    view?.findViewById<TextView>(R.id.tv_city)?.text.toString()
                }
                val bundle: Bundle = UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_CITY,
                    tempCity,
                    false,
                    false
                )
                // If the shown province has no entry in citiesMap, this passes an empty string.
                bundle.putString(AppConstants.ALL_ITEMS, citiesList.joinToString())
                val dropdownDialog = DropdownDialogFragment()
                dropdownDialog.setStyle(STYLE_NORMAL, R.style.CustomDialog)
                dropdownDialog.arguments = bundle
                dropdownDialog.setTargetFragment(this, 0)
                dropdownDialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
            }
        }
    }

    private fun setVectorIcon() {
        // Each field gets its own left icon and the same right arrow; a null context leaves both
        // slots empty.
        view?.findViewById<TextView>(R.id.tv_province)
            ?.setCompoundDrawablesWithIntrinsicBounds(
                context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_pincode) },
                null,
                context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) },
                null
            )
        view?.findViewById<TextView>(R.id.tv_city)?.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_city) },
            null,
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) },
            null
        )
    }

    private fun setCurrentProgress() {
        // The step index differs by user type before the activity redraws its step indicator; the
        // cast requires this fragment to be hosted by OnboardingActivity.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker())
            AppConstants.OnboardingSteps.currentStep = 4
        else
            AppConstants.OnboardingSteps.currentStep = 3

        (activity as OnboardingActivity).setStepsView()
    }

    private fun callApi() {
        // Shown here and hidden on both the success and failure paths of the coroutine.
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()

        // Runs on the main thread, so the body may touch views directly after the await.
        dropdownJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = apiService.dropdownInfo().await()
                setProgressDialogHide()

                // Any other code leaves the lists as they were and shows no message.
                if (response.code == 200) {
                    // Fresh containers drop data from any earlier load before refilling.
                    provincesList = arrayListOf()
                    citiesMap = hashMapOf()
                    val resultList = response.data.dropdowninfo.countries

                    for(country in resultList)
                        // Matches when the country's name is a substring of the argument, for
                        // example "United Kingdom" contains "Kingdom"; a province name repeated
                        // across matching countries appears twice in provincesList while its later
                        // cities overwrite the map entry.
                        if(countrySelected.contains(country.country)) {
                            val provinceMap = country.provinces
                            for(province in provinceMap) {
                                provincesList.add(province.province)
                                citiesMap[province.province] = province.cities
                            }
                        }
                    // Prepares citiesList for a province restored from preferences, so the city
                    // dialog works without choosing the province again.
                    val shownProvince = view?.findViewById<TextView>(R.id.tv_province)?.text?.trim().toString()
                    citiesMap.entries.firstOrNull { it.key.trim() == shownProvince }?.let { citiesList = it.value }
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                // Cancellation from onDestroyView is rethrown so it produces no toast; the context
                // check skips the toast once detached.
                if (e is CancellationException) throw e
                context?.let { Toast.makeText(it, "Unable to load locations, please try again", Toast.LENGTH_LONG).show() }
            }
        }
    }

    override fun onDestroyView() {
        // Cancels the request before the view goes away, so the coroutine does not keep running on
        // this fragment after the view is destroyed.
        dropdownJob?.cancel()
        super.onDestroyView()
    }

    override fun onFinishSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        // An empty selection leaves both fields and the lists unchanged.
        if (selectedItemSet.size > 0) {
            if (clickedItem == AppConstants.OPTION_PROVINCE) {
                // Cleared first so cities of the previous province are never offered if the new
                // one has no match.
                citiesList = arrayListOf()
                var errMsg = ""
                // Keys are joined with commas and the trailing comma is dropped, so {"Ontario"}
                // gives "Ontario"; two keys give "A,B", which matches no map key and leaves
                // citiesList empty.
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    errMsg = errMsg + key + ","
                }
                view?.findViewById<TextView>(R.id.tv_province)?.text = errMsg.substring(0, errMsg.length - 1)

                // Cleared because the earlier city may not belong to the new province.
                view?.findViewById<TextView>(R.id.tv_city)?.text = ""

                var isContains = false

                // Checked first because the first call below throws when no key matches.
                for ((key, value) in citiesMap) {
                    if (view?.findViewById<TextView>(R.id.tv_province)?.text.toString().trim() == key.trim()) {
                        isContains = true
                        break
                    }
                }

                if (!TextUtils.isEmpty(view?.findViewById<TextView>(R.id.tv_province)?.text.toString()) && isContains)
                    citiesList = citiesMap.entries.first { it.key.trim() == view?.findViewById<TextView>(R.id.tv_province)?.text?.trim().toString() }.value

            } else if (clickedItem == AppConstants.OPTION_CITY) {
                var errMsg = ""
                for (key in selectedItemSet) {
                    println("${key.key} = ${key.value}")
                    errMsg = errMsg + key.key + ","
                }
                // Built the same way as the province text, one comma between selected keys.
                view?.findViewById<TextView>(R.id.tv_city)?.text = errMsg.substring(0, errMsg.length - 1)
            }
        }
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Acts only on key release, and returning false leaves the event unconsumed so normal back
        // handling still runs.
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonPressed()
        }
        return false
    }

    /**
     * Only logs the back-button analytics event; navigation is left to the default back handling.
     */
    fun onBackButtonPressed() {
        val bundle = Bundle()
        bundle.putString(AppConstants.FirEventKey.screenName, AppConstants.FirEventScreen.visitingLocation)
        if(getUserPreferenceAccountInfo() != null)
            bundle.putString(AppConstants.FirEventKey.userId, getUserPreferenceAccountInfo()?.data?.user_id)
        FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.onbordingBackBtn, bundle)
    }
}
