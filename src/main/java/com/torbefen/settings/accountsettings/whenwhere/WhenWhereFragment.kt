/*
 * Lets a user view and edit the "when and where" part of their account (year, months, country,
 * province and city), then saves it and reloads the account. On start, professional mentors with a
 * pre_landing service type get a country-only form filled from the cached account. Everyone else
 * starts a chain: fetch the account, then the year and month dropdown data, then the provinces and
 * cities of the shown country. Each field opens a dialog fed from the lists this chain fills, and
 * the dialog's result comes back through an onFinishSelection callback that writes the chosen keys
 * into the TextViews and clears the fields that depend on them. The TextViews hold the current
 * selection, so the Next button builds a student or mentor request straight from their text. After
 * a successful save the account is refetched and cached, and the screen either returns or opens
 * the home screen.
 */
package com.torbefen.settings.accountsettings.whenwhere

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbefen.R
import com.torbefen.activities.HomeActivity
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.onboarding.dialogs.IntakeDialogFragment
import com.torbefen.onboarding.dialogs.YearDialogFragment
import com.torbefen.onboarding.model.DropDownRespModel
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.DropdownDialogFragment
import com.torbefen.utils.retrofit.ApiHandler
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Implements the listener of each of the four dialog types it opens. Each dialog is given this
 * fragment as its target, so its result arrives in the matching onFinishSelection override below.
 * All dialogs are shown under the same "add_dropdown_dialog" tag.
 */
class WhenWhereFragment : BaseFragment(), YearDialogFragment.DropdownDialogListener,
    IntakeDialogFragment.DropdownDialogListener, DropdownDialogFragment.DropdownDialogListener,
    CountryDialogFragment.DropdownDialogListener {

    /**
     * Set in initView only for a professional mentor whose cached account has service_type
     * "pre_landing". It hides the province row, changes how the country dialog is opened, adds a
     * country check on Next and makes a mentor save send a country list.
     */
    var isServiceExpertAndPreLanding: Boolean = false
    /**
     * Province names for the countries now shown, rebuilt by callProvinceCityApi and joined into
     * the province dialog's items.
     */
    var provincesList: ArrayList<String> = ArrayList()
    /**
     * True only when the arguments carry COMINGFORCITY as true. It hides the when block after
     * loading and makes a successful save go back instead of opening HomeActivity.
     */
    var isForUpdate: Boolean = false
    /**
     * Country ids handed to the country dialog as ALL_ITEMS: the account's country_id as text
     * after loading, or a comma list with a trailing comma after a pick.
     */
    var countryIdList: String? = ""
    /**
     * Maps each province name to its cities for the countries now shown; filled together with
     * provincesList.
     */
    var citiesMap: HashMap<String, ArrayList<String>> = HashMap()
    /**
     * Cities of the province now shown, taken from citiesMap; it feeds the city dialog.
     */
    var citiesList: ArrayList<String> = ArrayList()
    /**
     * Year entries from dropdownInfo, serialized to JSON for the year dialog; empty until
     * callWhereDetailsAPI succeeds.
     */
    var yearList = ArrayList<DropDownRespModel.Data.Dropdowninfo.Year>()
    /**
     * Month data grouped by year. Its years field is a list of lists that the intake listener
     * filters by the chosen year.
     */
    var intakeList = DropDownRespModel.Data.Dropdowninfo.Months(ArrayList())
    /**
     * Set when a country is picked here, and never reset in this class. While true, a student save
     * sends an empty university.
     */
    var isNeedToRemoveUniversity: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_whenwhere, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps go through requireView(), so they can only run here, once the view exists.
        setVectorIcon()
        initView()

    }

    private fun setVectorIcon() {
        // Gives each of the five selector fields its own leading icon and a trailing down arrow,
        // leaving the top and bottom slots empty. Without a context, context?.let yields null and
        // that slot gets no drawable.
        requireView().findViewById<TextView>(R.id.tv_year)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_year
                    )
                }, null,
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_arrow_down
                    )
                }, null
            )

        requireView().findViewById<TextView>(R.id.tv_intake)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_intake
                    )
                }, null,
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_arrow_down
                    )
                }, null
            )

        requireView().findViewById<TextView>(R.id.tv_country)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_country
                    )
                }, null,
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_arrow_down
                    )
                }, null
            )
        requireView().findViewById<TextView>(R.id.tv_province)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_pincode
                    )
                }, null,
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_arrow_down
                    )
                }, null
            )
        requireView().findViewById<TextView>(R.id.tv_arrival_city)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_city
                    )
                }, null,
                context?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.ic_arrow_down
                    )
                }, null
            )

    }

    private fun initView() {
        // A missing COMINGFORCITY key or no arguments at all leave isForUpdate false, so a save
        // then ends on the home screen.
        arguments?.let {
            if (it.containsKey(AppConstants.COMINGFORCITY)) {
                isForUpdate = it.getBoolean(AppConstants.COMINGFORCITY)
            }
        }
        // Both tests must hold: the stored user type matches the professional mentor type ignoring
        // case, and the cached account's service_type is "pre_landing". A null cached account
        // makes the second test false, so the server fetch runs instead.
        if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                .equals(AppConstants.USERTYPE_PROF_MENTOR, true) && getUserPreferenceAccountInfo()?.data?.service_type == "pre_landing"
        ) {
            isServiceExpertAndPreLanding = true
            requireView().findViewById<LinearLayout>(R.id.ll_province).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_title_where).text =
                resources.getString(R.string.country_where_to_offer_service)
            // Prefers the multi-country list and falls back to the single service_at_country when
            // the list is null or empty. For example ["Canada", "India"] is shown as
            // "Canada,India", the comma form the mentor save later splits back into a list.
            if (getUserPreferenceAccountInfo()?.data?.service_at_countries == null || getUserPreferenceAccountInfo()?.data?.service_at_countries!!.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_country).text =
                    getUserPreferenceAccountInfo()?.data?.service_at_country
            } else {
                requireView().findViewById<TextView>(R.id.tv_country).text = TextUtils.join(
                    ",",
                    getUserPreferenceAccountInfo()?.data?.service_at_countries ?: ArrayList<String>()
                )

            }

        } else {
            // Only this path fetches from the server, so only here are yearList, intakeList,
            // provincesList and citiesMap filled. On the pre-landing path they stay empty.
            callGetInfoApi()
        }
        // Listeners are attached at once in both paths, before callGetInfoApi's coroutine
        // finishes, so a dialog opened early gets whatever its list holds at that moment.
        setClickListeners()
    }

    private fun setClickListeners() {
        // The current year text goes in as the preselection and the whole yearList as JSON under
        // ALL_ITEMS. The anonymous TypeToken gives Gson the generic list type to serialize with.
        requireView().findViewById<TextView>(R.id.tv_year).setOnClickListener {
            val bundle =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_YEAR,
                    requireView().findViewById<TextView>(R.id.tv_year).text.toString(),
                    false,
                    false
                )
            val gson = Gson()
            val yearType: Type? =
                object : TypeToken<ArrayList<DropDownRespModel.Data.Dropdowninfo.Year?>?>() {}.type
            val yearsJson = gson.toJson(yearList, yearType)
            bundle.putString(AppConstants.ALL_ITEMS, yearsJson)

            val dialogFragment: YearDialogFragment = YearDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")

        }
        requireView().findViewById<TextView>(R.id.tv_intake).setOnClickListener {
            // Months can only be picked after a year, because the entries passed to the dialog are
            // filtered by the year text.
            if (requireView().findViewById<TextView>(R.id.tv_year).text.isNullOrBlank() || requireView().findViewById<TextView>(
                    R.id.tv_year
                ).text.isNullOrEmpty()
            ) {
                Toast.makeText(context, "Please select Year first", Toast.LENGTH_LONG)
                    .show()
            } else {
                // Walks every inner list and keeps an entry only when its year, as trimmed text,
                // equals the whole trimmed year field. With the field "2025", an entry for 2025 is
                // kept and one for 2026 is dropped.
                var listIntake = ArrayList<DropDownRespModel.Data.Dropdowninfo.Years>()
                for (dates in intakeList.years) {
                    for (year in dates) {
                        if (requireView().findViewById<TextView>(R.id.tv_year).text.toString()
                                .trim() == year.year.toString().trim()
                        ) {
                            listIntake.add(year)
                        }
                    }
                }

                // The intake dialog receives only the filtered entries. Its result returns through
                // onFinishSelectionIntake.
                val bundle = UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_INTAKE,
                    requireView().findViewById<TextView>(R.id.tv_intake).text.toString(),
                    false,
                    false
                )
                val gson = Gson()
                val yearType: Type? =
                    object : TypeToken<ArrayList<DropDownRespModel.Data.Dropdowninfo.Years?>?>() {}.type
                val intakesJson = gson.toJson(listIntake, yearType)
                bundle.putString(AppConstants.ALL_ITEMS, intakesJson)
                val dialogFragment: IntakeDialogFragment =
                    IntakeDialogFragment()
                dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
                dialogFragment.arguments = bundle
                dialogFragment.setTargetFragment(this, 0)
                dialogFragment.show(
                    requireActivity().supportFragmentManager,
                    "add_dropdown_dialog"
                )
            }
        }
        requireView().findViewById<TextView>(R.id.tv_country).setOnClickListener {


            // In pre-landing mode nothing is preselected and isServiceExpertAndPreLanding is
            // passed as the third flag of getFragmentBundles. Otherwise the current country text
            // is preselected and the flag is false.
            var selectText: String

            selectText = if (isServiceExpertAndPreLanding) {
                ""
            } else {
                requireView().findViewById<TextView>(R.id.tv_country).text.toString()
            }
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_COUNTRY,
                selectText, isServiceExpertAndPreLanding, false
            )
            // For this dialog ALL_ITEMS carries countryIdList, the ids of the current countries,
            // and COUNTRY_TYPE marks it as a country pick. The result comes back through
            // onFinishSelectionCountry.
            bundle.putString(AppConstants.ALL_ITEMS, countryIdList)
            bundle.putString(AppConstants.COUNTRY_TYPE, AppConstants.COUNTRY_TYPE_COUNTRY)
            val dialogFragment = CountryDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(
                requireActivity().supportFragmentManager,
                "add_dropdown_dialog"
            )

        }
        requireView().findViewById<TextView>(R.id.tv_province).setOnClickListener {
            val bundle =
                UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_PROVINCE,
                    requireView().findViewById<TextView>(R.id.tv_province).text.toString(),
                    false, false
                )
            // joinToString uses its default ", " separator, so the dialog gets text such as
            // "Ontario, Quebec". provincesList stays empty until callProvinceCityApi has run with
            // a non-empty country.
            bundle.putString(AppConstants.ALL_ITEMS, provincesList.joinToString())
            // HAS_UK is true only when the whole country text equals AppConstants.UNITED_KINGDOM
            // ignoring case. A joined text of two countries is never equal to it, so HAS_UK is
            // false then.
            if (requireView().findViewById<TextView>(R.id.tv_country).text.toString()
                    .equals(AppConstants.UNITED_KINGDOM, true)
            ) {
                bundle.putBoolean(AppConstants.HAS_UK, true)
            } else {
                bundle.putBoolean(AppConstants.HAS_UK, false)
            }
            val dialogFragment: DropdownDialogFragment = DropdownDialogFragment()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialogFragment.arguments = bundle
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(
                requireActivity().supportFragmentManager,
                "add_dropdown_dialog"
            )
        }
        requireView().findViewById<TextView>(R.id.tv_arrival_city).setOnClickListener {
            // A city can only be picked after a province, because citiesList is chosen from
            // citiesMap by the province text.
            if (requireView().findViewById<TextView>(R.id.tv_province).text.isNullOrBlank() || requireView().findViewById<TextView>(
                    R.id.tv_province
                ).text.isNullOrEmpty()
            ) {
                Toast.makeText(context, "Please select Province first", Toast.LENGTH_LONG)
                    .show()
            } else {
                val bundle = UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_CITY,
                    requireView().findViewById<TextView>(R.id.tv_arrival_city).text.toString(),
                    false, false
                )
                // Cities are joined the same way as provinces, and HAS_UK is always false here.
                // The pick returns through onFinishSelection with OPTION_CITY.
                bundle.putString(AppConstants.ALL_ITEMS, citiesList.joinToString())
                bundle.putBoolean(AppConstants.HAS_UK, false)
                val dialogFragment: DropdownDialogFragment =
                    DropdownDialogFragment()
                dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
                dialogFragment.arguments = bundle
                dialogFragment.setTargetFragment(this, 0)
                dialogFragment.show(
                    requireActivity().supportFragmentManager,
                    "add_dropdown_dialog"
                )
            }

        }
        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener {
            // Checks run in order. A premium service provider is stopped first, whatever the
            // fields hold. Next, pre-landing mode needs a non-blank country. Only then is the save
            // sent.
            if (UtilFunctions.isPremiumUser(
                    activity,
                    needToOpenPurchase = false,
                    needToshowBackButton = false
                ) && UtilFunctions.isServiceProvider()
            ) {
                Toast.makeText(
                    context,
                    "You can not change the countries",
                    Toast.LENGTH_LONG
                ).show()
            } else if (isServiceExpertAndPreLanding &&
                requireView().findViewById<TextView>(R.id.tv_country).text.toString().trim()
                    .isEmpty()
            ) {
                Toast.makeText(
                    context,
                    "Please select a Country",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                callUserInfoAPI()
            }
        }
    }

    private fun callUserInfoAPI() {
        // The progress dialog shown here is hidden inside the coroutine on every outcome: 200, any
        // other code, or an exception.
        setProgressDialogShow()
        // When isUserTypeStudentPermanentAndWorker is true the place and time go into arrival_*
        // and travelling_* fields. Every other user type takes the mentor branch with service_*
        // fields.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val studentRequestModel = StudentRequestModel()
            studentRequestModel.arrival_country =
                requireView().findViewById<TextView>(R.id.tv_country).text.toString().trim()
            studentRequestModel.arrival_province =
                requireView().findViewById<TextView>(R.id.tv_province).text.toString().trim()
            studentRequestModel.arrival_city =
                requireView().findViewById<TextView>(R.id.tv_arrival_city).text.toString().trim()
            studentRequestModel.travelling_month =
                requireView().findViewById<TextView>(R.id.tv_intake).text.toString().trim()
            studentRequestModel.travelling_year =
                requireView().findViewById<TextView>(R.id.tv_year).text.toString().trim()
            // The university is blanked only after a country pick in this screen. Otherwise the
            // field is left as the new StudentRequestModel sets it.
            if (isNeedToRemoveUniversity) {
                studentRequestModel.university = ""
            }
            val apiService = ApiHandler.getApiService()
            // The main dispatcher lets the awaited result touch views and dialogs directly.
            // GlobalScope ties the coroutine to the process, not to the fragment.
            GlobalScope.launch(Dispatchers.Main) {
                // The request object is awaited inside the try below, so errors raised while
                // awaiting it land in the catch blocks.
                val request = apiService.setStudentInfo(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    studentRequestModel
                )
                try {
                    // The progress dialog is hidden before the status check. Only a 200 triggers
                    // the account refresh. Any other code or a failure shows a message.
                    request
                        .await().apply {
                            setProgressDialogHide()
                            if (code == 200) {
                                getUserAccountInfo()
                            } else {
                                showSaveFailed()
                            }
                        }

                } catch (httpException: HttpException) {
                    // An HttpException and any other Throwable end the same way: print the stack
                    // trace, hide the dialog and show the save-failed message.
                    httpException.printStackTrace()
                    setProgressDialogHide()
                    showSaveFailed()
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    setProgressDialogHide()
                    showSaveFailed()
                }
            }
        } else {
            val mentorRequestModel = MentorRequestModel()
            mentorRequestModel.service_at_country =
                requireView().findViewById<TextView>(R.id.tv_country).text.toString().trim()
            mentorRequestModel.service_at_province =
                requireView().findViewById<TextView>(R.id.tv_province).text.toString().trim()
            mentorRequestModel.service_at_city =
                requireView().findViewById<TextView>(R.id.tv_arrival_city).text.toString().trim()
            // Months and years are sent as lists by splitting the comma-joined text and trimming
            // each part, so "Jan, Feb" becomes ["Jan", "Feb"]. An empty field gives a one-element
            // list holding an empty string, because splitting "" yields [""].
            val stringListIntake =
                requireView().findViewById<TextView>(R.id.tv_intake).text.toString().trim()
                    .split(",").map { it.trim() }
            mentorRequestModel.service_month = ArrayList(stringListIntake)

            val stringListYear =
                requireView().findViewById<TextView>(R.id.tv_year).text.toString().trim()
                    .split(",").map { it.trim() }
            mentorRequestModel.service_year = ArrayList(stringListYear)
            // In pre-landing mode a non-empty country text is sent as service_at_countries, so
            // "Canada, India" becomes ["Canada", "India"]. service_at_country is set to empty,
            // leaving the countries only in the list.
            if (isServiceExpertAndPreLanding) {
                if (requireView().findViewById<TextView>(R.id.tv_country).text.toString().trim()
                        .isNotEmpty()
                ) {
                    val stringListCountry =
                        requireView().findViewById<TextView>(R.id.tv_country).text.toString().trim()
                            .split(",").map { it.trim() } as ArrayList<String>
                    mentorRequestModel.service_at_countries = ArrayList(stringListCountry)
                    mentorRequestModel.service_at_country = ""
                }
            }
            val apiService = ApiHandler.getApiService()
            // Same response handling as the student branch: hide the dialog, refresh the account
            // on 200, otherwise show the save-failed message.
            GlobalScope.launch(Dispatchers.Main) {
                val request = apiService.setMentorInfo(
                    SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                    mentorRequestModel
                )
                try {
                    request
                        .await()
                        .apply {
                            setProgressDialogHide()
                            if (code == 200) {
                                getUserAccountInfo()
                            } else {
                                showSaveFailed()
                            }
                        }
                } catch (httpException: HttpException) {
                    httpException.printStackTrace()
                    setProgressDialogHide()
                    showSaveFailed()
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    setProgressDialogHide()
                    showSaveFailed()
                }
            }
        }
    }

    /**
     * context?.let skips the toast when the fragment is no longer attached by the time the
     * response arrives.
     */
    private fun showSaveFailed() {
        context?.let { Toast.makeText(it, "Could not save, please try again", Toast.LENGTH_LONG).show() }
    }

    /**
     * Reached only after a save returns 200. It refetches the account so the cached copy matches
     * what was saved, then leaves the screen. A non-200 code or an exception only hides the dialog
     * and keeps the user here.
     */
    private fun getUserAccountInfo() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                request
                    .await().apply {
                        setProgressDialogHide()
                        if (code == 200) {
                            //updating user preference
                            saveToUserPreferenceAccountInfo(this)
                            if (isForUpdate) {
                                activity?.onBackPressed()
                            } else {
                                // Firebase global data is reset before HomeActivity starts, and
                                // finish() then removes this activity.
                                FirebaseUtils.resetGlobalData()
                                val intent = Intent(activity, HomeActivity::class.java)
                                activity?.startActivity(intent)
                                activity?.finish()
                            }
                        }
                    }
            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                setProgressDialogHide()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                setProgressDialogHide()
            }
        }
    }


    /**
     * Second step of the load chain, run from callGetInfoApi after a 200. It stores the years and
     * months the year and intake dialogs use, then starts callProvinceCityApi. A non-200 code or
     * an exception ends the chain here, so the province and city data stay empty.
     */
    private fun callWhereDetailsAPI() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request = apiService.dropdownInfo()
            try {
                request
                    .await().apply {
                        setProgressDialogHide()
                        if (code == 200) {
                            // Both lists are replaced whole, so the dialogs opened after this
                            // point see the new data.
                            yearList = data.dropdowninfo.years
                            intakeList = data.dropdowninfo.months
                            callProvinceCityApi()
                        }
                    }

            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                setProgressDialogHide()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                setProgressDialogHide()
            }
        }
    }

    /**
     * Fills the fields from the server and caches the account. Mentors and local buddies show
     * service_* values with all years and months joined by ",", and the "when" block hidden. Everyone
     * else sees travelling/arrival values with the "when" block visible.
     */
    private fun callGetInfoApi() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request =
                apiService.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                request
                    .await().apply {
                        setProgressDialogHide()
                        if (code == 200) {
                            // The account is cached before the fields are filled, so
                            // getUserPreferenceAccountInfo returns this response from here on.
                            saveToUserPreferenceAccountInfo(this)
                            if (data.role_type.equals(AppConstants.USERTYPE_PROF_MENTOR, true)
                                || data.role_type.equals(AppConstants.USERTYPE_LOCAL_BUDDY, true)
                            ) {
                                // A null or empty service list leaves the year or month field
                                // unchanged, while the three place fields below are always
                                // overwritten.
                                if (data.service_year != null && data.service_year.isNotEmpty()) {
                                    requireView().findViewById<TextView>(R.id.tv_year).text =
                                        TextUtils.join(",", data.service_year)
                                }
                                if (data.service_month != null && data.service_month.isNotEmpty()) {
                                    requireView().findViewById<TextView>(R.id.tv_intake).text =
                                        TextUtils.join(",", data.service_month)
                                }
                                requireView().findViewById<TextView>(R.id.tv_country).text =
                                    data.service_at_country
                                requireView().findViewById<TextView>(R.id.tv_province).text =
                                    data.service_at_province
                                requireView().findViewById<TextView>(R.id.tv_arrival_city).text =
                                    data.service_at_city
                                // The country dialog later gets this text as its ALL_ITEMS until a
                                // new pick rebuilds it.
                                countryIdList = data.country_id.toString()
                                requireView().findViewById<LinearLayout>(R.id.ll_when).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_year).text =
                                    data.travelling_year
                                requireView().findViewById<TextView>(R.id.tv_intake).text =
                                    data.travelling_month
                                requireView().findViewById<TextView>(R.id.tv_country).text =
                                    data.arrival_country
                                requireView().findViewById<TextView>(R.id.tv_province).text =
                                    data.arrival_province
                                requireView().findViewById<TextView>(R.id.tv_arrival_city).text =
                                    data.arrival_city
                                requireView().findViewById<LinearLayout>(R.id.ll_when).visibility =
                                    View.VISIBLE
                            }
                            // When the country equals the United Kingdom value the province field
                            // gets the country hint, otherwise the province hint.
                            // onFinishSelectionCountry applies the same rule after a new pick.
                            if (requireView().findViewById<TextView>(R.id.tv_country).text.toString()
                                    .equals(AppConstants.UNITED_KINGDOM, true)
                            ) {
                                requireView().findViewById<TextView>(R.id.tv_province).hint =
                                    resources.getString(R.string.country)
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_province).hint =
                                    resources.getString(R.string.province)
                            }
                            // Update mode hides the when block for every role, which overrides the
                            // VISIBLE set above for non-mentor users.
                            if (isForUpdate) {
                                requireView().findViewById<LinearLayout>(R.id.ll_when).visibility =
                                    View.GONE
                            }

                            // The chain goes on only after the fields are filled, because
                            // callProvinceCityApi at its end reads the country and province text
                            // set here.
                            callWhereDetailsAPI()
                        }
                    }
            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                setProgressDialogHide()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                setProgressDialogHide()
            }
        }
    }


    /**
     * Rebuilds provincesList and citiesMap from the dropdown data for the countries tv_country now
     * shows, then restores citiesList for a province already on screen. It runs at the end of the
     * load chain and again after every country pick.
     */
    private fun callProvinceCityApi() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request = apiService.dropdownInfo()
            try {
                request
                    .await().apply {
                        setProgressDialogHide()
                        if (code == 200) {
                            // Both collections are replaced rather than appended to, so provinces
                            // of a country picked earlier are dropped.
                            provincesList = ArrayList()
                            citiesMap = HashMap()
                            for (countries in data.dropdowninfo.countries) {
                                // A country is included when its name occurs anywhere in the
                                // trimmed country text, so a comma-joined text can match several.
                                // With "Canada,India", both Canada and India add their provinces.
                                // An empty country text adds nothing and leaves both collections
                                // empty.
                                if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.tv_country).text.toString())
                                    && requireView().findViewById<TextView>(R.id.tv_country).text.toString()
                                        .trim()
                                        .contains(countries.country)
                                ) {
                                    for (province in countries.provinces) {
                                        provincesList.add(province.province)
                                        // If two included countries share a province name, the
                                        // later cities replace the earlier entry in the map, while
                                        // provincesList keeps the name twice.
                                        citiesMap[province.province] = province.cities
                                    }
                                }
                            }
                            // citiesList is restored only when the province text equals a map key,
                            // both trimmed. Otherwise it keeps its previous value. The any check
                            // ensures the first call below finds a match and does not throw.
                            if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.tv_province).text.toString()) && citiesMap.keys.any {
                                    requireView().findViewById<TextView>(R.id.tv_province).text.toString()
                                        .trim() == it.trim()
                                }) {
                                citiesList = citiesMap.entries.first { it.key.trim() == requireView().findViewById<TextView>(R.id.tv_province).text.toString()
                                    .trim() }.value
                            }

                        }
                    }
            } catch (httpException: HttpException) {
                httpException.printStackTrace()
                setProgressDialogHide()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                setProgressDialogHide()
            }
        }
    }

    /**
     * Builds "k1,k2" by appending each key with a comma and cutting the last character. HashMap
     * gives no fixed order, so two years can come out as "2024,2025" or "2025,2024". An empty
     * selection changes nothing, which also keeps substring from running on an empty string.
     */
    override fun onFinishSelectionYear(
        selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Year>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            var selectedValues = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedValues += (key + ",")
            }
            val newYear = selectedValues.substring(0, selectedValues.length - 1)
            // A different year clears the months, as the months listed belong to the year.
            if (requireView().findViewById<TextView>(R.id.tv_year).text.split(",").map { it.trim() }.toSet() != newYear.split(",").map { it.trim() }.toSet())
                requireView().findViewById<TextView>(R.id.tv_intake).text = ""
            requireView().findViewById<TextView>(R.id.tv_year).text =
                newYear
        }
    }

    /**
     * Joins the selection the same way as the year callback, writing only the intake field and
     * clearing nothing.
     */
    override fun onFinishSelectionIntake(
        selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Years>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            var selectedValues = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedValues += (key + ",")
            }
            requireView().findViewById<TextView>(R.id.tv_intake).text =
                selectedValues.substring(0, selectedValues.length - 1)
        }
    }

    /**
     * Shared by the province and city dialogs and told apart by clickedItem. Any other
     * clickedItem, or an empty selection, changes nothing.
     */
    override fun onFinishSelection(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            if (clickedItem == AppConstants.OPTION_PROVINCE) {
                // citiesList is emptied first so the city dialog shows nothing when the new
                // province text has no entry in citiesMap. Picking two provinces gives "A,B",
                // which equals no single key.
                citiesList = ArrayList()
                var selectedValues = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    selectedValues += (key + ",")
                }
                requireView().findViewById<TextView>(R.id.tv_province).text =
                    selectedValues.substring(0, selectedValues.length - 1)
                // The city belonged to the previous province, so it is cleared.
                requireView().findViewById<TextView>(R.id.tv_arrival_city).text = ""
                if (!TextUtils.isEmpty(requireView().findViewById<TextView>(R.id.tv_province).text.toString()) && citiesMap.keys.any {
                        requireView().findViewById<TextView>(R.id.tv_province).text.toString()
                            .trim() == it.trim()
                    }) {
                    citiesList = citiesMap.entries.first { it.key.trim() == requireView().findViewById<TextView>(R.id.tv_province).text.toString()
                        .trim() }.value
                }
            } else if (clickedItem == AppConstants.OPTION_CITY) {
                // Joins the picked cities the same way and writes only the city field.
                var selectedValues = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    selectedValues += (key + ",")
                }
                requireView().findViewById<TextView>(R.id.tv_arrival_city).text =
                    selectedValues.substring(0, selectedValues.length - 1)


            }
        }
    }

    /**
     * countryIdList is rebuilt from the picked countries' ids, each followed by a comma, so ids 3
     * and 7 give "3,7," with the trailing comma kept. The name text, by contrast, has its last
     * comma cut.
     */
    override fun onFinishSelectionCountry(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            countryIdList = ""
            var selectedValues = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedValues += (key + ",")
                countryIdList += value.country_id.toString() + ","
            }
            requireView().findViewById<TextView>(R.id.tv_country).text =
                selectedValues.substring(0, selectedValues.length - 1)

            // Province and city belonged to the previous country, so both are cleared before the
            // hint is chosen and the lists are reloaded.
            requireView().findViewById<TextView>(R.id.tv_province).text = ""

            if (requireView().findViewById<TextView>(R.id.tv_country).text.toString()
                    .equals(AppConstants.UNITED_KINGDOM, true)
            ) {
                requireView().findViewById<TextView>(R.id.tv_province).hint =
                    resources.getString(R.string.country)
            } else {
                requireView().findViewById<TextView>(R.id.tv_province).hint =
                    resources.getString(R.string.province)
            }

            requireView().findViewById<TextView>(R.id.tv_arrival_city).text = ""

            // From here on, a student save sends an empty university along with the new place.
            isNeedToRemoveUniversity = true

            // Reloads provinces and cities for the new country text. Until the response arrives,
            // provincesList still holds the previous country's provinces.
            callProvinceCityApi()

        }
    }
}
