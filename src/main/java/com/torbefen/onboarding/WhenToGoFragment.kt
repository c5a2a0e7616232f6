/*
 * Collects the travel year and intake month for onboarding, then sends them with other saved
 * onboarding answers to the server. When the view is created it loads dropdown data into two
 * fields: years, and months grouped by year. It also restores earlier choices from shared
 * preferences and wires the two text views to open selection dialogs that report back through the
 * two listener callbacks. The Next button saves both choices, builds a student or mentor request
 * by user type, and on success fetches account info, stores it, logs an analytics event and
 * replaces the screen with a fragment chosen by login type. Shared preferences are the common
 * state: the request is read from preferences, not from the views, so the saves must happen first.
 */
package com.torbefen.onboarding

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.IntakeDialogFragment
import com.torbefen.onboarding.dialogs.YearDialogFragment
import com.torbefen.onboarding.model.DropDownRespModel
import com.torbefen.settings.accountsettings.HideProfileRespModel
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.fragment_onboarding_whentogo.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements both dialog listener interfaces so that YearDialogFragment and IntakeDialogFragment
 * can hand selections back; each dialog is given this fragment as its target before it is shown.
 */
class WhenToGoFragment : BaseFragment(), YearDialogFragment.DropdownDialogListener,
    IntakeDialogFragment.DropdownDialogListener {

    /**
     * Holds the selectable years, and stays empty until callApi gets a 200 response; opening the
     * year dialog before then serializes an empty list.
     */
    var yearList: ArrayList<DropDownRespModel.Data.Dropdowninfo.Year> = ArrayList()
    /**
     * Holds months as lists of Years entries that each carry a year, and starts empty so the
     * intake filter finds nothing before the load.
     */
    var intakeList: DropDownRespModel.Data.Dropdowninfo.Months =
        DropDownRespModel.Data.Dropdowninfo.Months(ArrayList())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_whentogo, container, false)
    }

    /**
     * The views are used only after inflation here. setCurrentProgress casts the host to
     * OnboardingActivity, so this fragment must be hosted by that activity when the user type
     * matches.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //set the icons from vector to spinner views
        setVectorIcon()
        //initialize the views and run functions
        initView()
        setCurrentProgress()
    }

    private fun setVectorIcon() {
        // Puts the icon on the left and the arrow on the right, with nothing above or below; with
        // no context attached, both slots get null and no icon shows.
        tv_year.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_year) }, null,
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) }, null
        )
        tv_intake.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_intake) }, null,
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_arrow_down) }, null
        )
    }

    private fun initView() {
        // callApi only launches a coroutine and returns, so the restores below run before the
        // dropdown lists arrive.
        callApi()

        // A null preference leaves whatever text the layout gives the view.
        if (SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR) != null)
            tv_year.text = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)
        if (SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE) != null)
            tv_intake.text = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)

        btn_next.setOnClickListener {
            //require year and intake to next
            if (tv_year.text.isNullOrBlank() || tv_year.text.isNullOrEmpty()) {
                Toast.makeText(context, "Please select Year", Toast.LENGTH_LONG).show()
            } else if (tv_intake.text.isNullOrBlank() || tv_intake.text.isNullOrEmpty()) {
                Toast.makeText(context, "Please select Intake", Toast.LENGTH_LONG).show()
            } else {
                // Both values are written before callUserInfoAPI because that method builds its
                // request from these preferences, not from the views.
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.YEAR,
                    tv_year.text.toString()
                )
                SharedPrefsUtils.setStringPreference(
                    AppConstants.SAVESTATE.INTAKE,
                    tv_intake.text.toString()
                )
                callUserInfoAPI()
            }
        }

        tv_year.setOnClickListener {
            var selectedList = ""
            //preselect the saved year, else the one shown
            selectedList = if (!TextUtils.isEmpty(
                    SharedPrefsUtils.getStringPreference(
                        AppConstants.SAVESTATE.YEAR
                    )
                )
            ) {
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR).orEmpty()
            } else {
                tv_year.text.toString()
            }

            val title = AppConstants.OPTION_YEAR
            // The dialog is given the option title, the current choice and single selection.
            val mBundle: Bundle = UtilFunctions.getFragmentBundles(
                title,
                selectedList,
                multiselection = false,
                fromActivity = false
            )
            val gson = Gson()
            // The TypeToken keeps the generic element type so Gson writes the full list; the
            // dialog gets it as a JSON string under ALL_ITEMS.
            val type = object : TypeToken<ArrayList<DropDownRespModel.Data.Dropdowninfo.Year>>() {}.type
            val jsonString = gson.toJson(yearList, type)
            mBundle.putString(AppConstants.ALL_ITEMS, jsonString)
            val dialog = YearDialogFragment()
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            dialog.arguments = mBundle
            // The target fragment is how the dialog reaches onFinishSelectionYear; the request
            // code 0 is not read in this class.
            dialog.setTargetFragment(this, 0)
            dialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        tv_intake.setOnClickListener {
            // Months can only be listed once a year is set, because the filter below matches on
            // the year text.
            if (tv_year.text.isNullOrBlank() || tv_year.text.isNullOrEmpty()) {
                Toast.makeText(context, "Please select Year first", Toast.LENGTH_LONG).show()
            } else {
//Filter the months of respective year from the current intake list
                val list: ArrayList<DropDownRespModel.Data.Dropdowninfo.Years> =
                    ArrayList<DropDownRespModel.Data.Dropdowninfo.Years>()
                // Keeps every entry whose year, trimmed, equals the shown year text exactly; for
                // example, "2024" keeps only entries with year 2024, while text joining several
                // years with commas matches none, and the dialog then gets an empty list.
                for (list1: List<DropDownRespModel.Data.Dropdowninfo.Years> in intakeList.years) {
                    for (year: DropDownRespModel.Data.Dropdowninfo.Years in list1) {
                        if (tv_year.text.toString().trim().equals(year.year.toString().trim())) {
                            list.add(year)
                        }
                    }
                }
                //default title OPTION_INTAKE using similar as of YEAR
                var selectedList = ""
                // As with the year, the saved intake wins over the shown text when preselecting.
                selectedList =
                    if (!TextUtils.isEmpty(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE))
                    )
                        SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE).orEmpty()
                    else
                        tv_intake.text.toString()


                val title = AppConstants.OPTION_INTAKE
                val mBundle: Bundle = UtilFunctions.getFragmentBundles(
                    title, selectedList, multiselection = false, fromActivity = false)
                val gson = Gson()
                val type = object : TypeToken<ArrayList<DropDownRespModel.Data.Dropdowninfo.Years>>() {}.type
                val jsonString = gson.toJson(list, type)
                mBundle.putString(AppConstants.ALL_ITEMS, jsonString)
                val dialog = IntakeDialogFragment()
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
                dialog.arguments = mBundle
                dialog.setTargetFragment(this, 0)
                dialog.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
            }

        }
    }

    /**
     * Only that user type sets the shared step counter to 5 and redraws the activity's step view;
     * other types leave the counter as it was.
     */
    private fun setCurrentProgress() {
        // verify user type and current step
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            AppConstants.OnboardingSteps.currentStep = 5
            (activity as OnboardingActivity).setStepsView()
        }
    }

    // API call
    private fun callApi() {
        // The progress dialog is shown before the launch, and each exit path in the coroutine
        // hides it.
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        // Runs on the main dispatcher, so the code after await, which sets the fields and shows
        // toasts, runs on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            var model: DropDownRespModel
            try {
                model = apiService.dropdownInfo().await()
            } catch (e: Throwable) {
                // A failed request ends the coroutine here with no lists set; the toast is skipped
                // when the fragment has no context.
                setProgressDialogHide()
                context?.let { Toast.makeText(it, "Something went wrong, please try again", Toast.LENGTH_LONG).show() }
                return@launch
            }
            try {
                setProgressDialogHide()
                // A response with any other code leaves both lists unchanged and shows no message.
                if (model.code == 200) {
                    yearList = model.data.dropdowninfo.years
                    intakeList = model.data.dropdowninfo.months

                }
            } catch (e: Throwable) {
            }

        }
    }

    /**
     * Called by the year dialog with the chosen items keyed by their display text.
     */
    override fun onFinishSelectionYear(
        selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Year>,
        clickedItem: String?
    ) {
        //show the selected years as a comma-separated list
        if (selectedItemSet.size > 0) {
            val sb = StringBuilder()
            // HashMap iteration order is not defined, so several keys can be joined in any order.
            for (entry in selectedItemSet) {
                val key = entry.key
                println("$key = ${entry.value}")
                sb.append("$key,")
            }
            // This drops the trailing comma, so keys "A" and "B" become "A,B". An empty selection
            // never reaches here and leaves the text unchanged. A different year clears the month,
            // as the months listed belong to the year.
            val newYear = sb.substring(0, sb.length - 1)
            if (tv_year.text.toString().trim() != newYear.trim())
                tv_intake.text = ""
            tv_year.text = newYear
        }
    }

    /**
     * Joins the chosen intake keys the same way as the year callback; an empty map leaves the text
     * alone, and the year is never changed here.
     */
    override fun onFinishSelectionIntake(
        selectedItemSet: HashMap<String, DropDownRespModel.Data.Dropdowninfo.Years>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            val sb = StringBuilder()
            for (entry in selectedItemSet) {
                val key = entry.key
                println("$key = ${entry.value}")
                sb.append("$key,")
            }
            tv_intake.text = sb.substring(0, sb.length - 1)
        }
    }

    /**
     * Builds the profile request from preferences saved by this and earlier onboarding steps, then
     * posts it and moves on to getUserAccountInfo on success.
     */
    private fun callUserInfoAPI() {
        setProgressDialogShow()
        val service: ArrayList<Int> = ArrayList()
        //split the saved service ids into ints
        val services: String? =
            SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.SERVICE_ID)
        // For example, "3, 7" becomes [3, 7]; null or empty stays an empty list, and a piece that
        // is not a number makes toInt throw NumberFormatException before any request is sent.
        if (!services.isNullOrEmpty()) {
            services.split(",").map { it.trim() }.forEach {
                service.add(it.toInt())
            }
        }
        // define the student reqModel
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val reqModel = StudentRequestModel()
            // Each field is trimmed, and a missing preference stays null in the request.
            reqModel.arrival_country =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            reqModel.services = service
            reqModel.arrival_province =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            reqModel.arrival_city =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            val intake = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)
            // The month goes out as the single joined intake text, not as a list.
            reqModel.travelling_month = intake?.trim()
            reqModel.travelling_year =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)?.trim()

            //call the API function
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                var model: HideProfileRespModel?
                try {
                    // The saved token is passed with the request on each call.
                    model = apiService.setStudentInfo(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), reqModel
                    ).await()
                } catch (e: Throwable) {
                    setProgressDialogHide()
                    context?.let { Toast.makeText(it, "Something went wrong, please try again", Toast.LENGTH_LONG).show() }
                    return@launch
                }
                try {
                    setProgressDialogHide()
                    // The model is nullable here, so a null body or a non-200 code just ends with
                    // the dialog hidden and no navigation.
                    if (model?.code == 200) {
                        getUserAccountInfo()
                    }
                } catch (e: Throwable) {
                }

            }
        } else {
            // define the mentor reqModel
            var reqModel = MentorRequestModel()
            // The mentor request takes the raw comma-separated id string rather than the int list
            // built above.
            reqModel.service_offered = services
            reqModel.service_at_country =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            reqModel.service_at_city =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            reqModel.service_at_province =
                SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            // Splits the joined text into trimmed parts, so "Jan, Feb" becomes ["Jan", "Feb"]; the
            // year below is split the same way.
            reqModel.service_month =
                ArrayList(
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)
                        ?.trim()?.split(",")?.map { it.trim() }
                )
            reqModel.service_year =
                ArrayList(
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)
                        ?.trim()?.split(",")?.map { it.trim() }
                )
            //if professional mentor then different countries
            if (SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
                    .equals(AppConstants.USERTYPE_PROF_MENTOR, true)
            ) {
                // The match on user type ignores case. A professional mentor's saved country may
                // list several, so "A, B" becomes ["A", "B"] in service_at_countries and the
                // single country field is set to an empty string.
                val country =
                    SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)
                    ?.trim()
                // A null or empty country leaves the single country field as already set.
                if (!country.isNullOrEmpty()) {
                    val countries = country.split(",").map { it.trim() }
                    reqModel.service_at_countries = ArrayList(countries)
                    reqModel.service_at_country = ""
                }

            }

            //call the API function
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                var model: HideProfileRespModel?
                try {
                    // Same error and success handling as the student call, so both branches end in
                    // getUserAccountInfo.
                    model = apiService.setMentorInfo(
                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                        reqModel
                    ).await()
                } catch (e: Throwable) {
                    setProgressDialogHide()
                    context?.let { Toast.makeText(it, "Something went wrong, please try again", Toast.LENGTH_LONG).show() }
                    return@launch
                }
                try {
                    setProgressDialogHide()
                    if (model?.code == 200) {
                        getUserAccountInfo()
                    }
                } catch (e: Throwable) {
                }

            }

        }


    }

    //GET THE ACCOUNT DETAILS API FOR LOGIN TYPE
    internal fun getUserAccountInfo() {
        // Fetches the account, stores it in preferences, and picks the next onboarding screen from
        // its login type.
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            var model: UserAccountInfoModel
            try {
                model = apiService.getAccountInfo(
                    SharedPrefsUtils.getStringPreference(
                        AppConstants.TOKEN
                    )
                ).await()
            } catch (e: Throwable) {
                setProgressDialogHide()
                context?.let { Toast.makeText(it, "Something went wrong, please try again", Toast.LENGTH_LONG).show() }
                return@launch
            }
            try {
                setProgressDialogHide()
                if (model.code == 200) {
                    saveToUserPreferenceAccountInfo(model)
                    // The model is saved and then read back, and a null read ends the coroutine
                    // with no navigation.
                    val userInfo: UserAccountInfoModel = getUserPreferenceAccountInfo() ?: return@launch
                    // The non-null assertion throws when data is missing, and the catch below
                    // turns that into the generic toast.
                    if (userInfo.data!!.login_type == "knowhassles") {

                        //Firebase add event
                        val bundle = Bundle()
                        // Both branches log the same next-button event with this screen's name and
                        // the user id when one is stored; they differ only in the fragment shown
                        // next.
                        bundle.putString(
                            AppConstants.FirEventKey.screenName,
                            AppConstants.FirEventScreen.whenNwhere
                        )
                        if (getUserPreferenceAccountInfo() != null) {
                            bundle.putString(
                                AppConstants.FirEventKey.userId,
                                getUserPreferenceAccountInfo()?.data?.user_id
                            )
                        }
                        FirebaseUtils.addFirebaseEvent(
                            activity,
                            AppConstants.FirEventName.nextButton,
                            bundle
                        )
                        // Login type "knowhassles" goes to gender selection; every other login
                        // type goes to photo upload.
                        fragmentTransaction(
                            R.id.mainLayout,
                            AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                            GenderSelectionFragment(),
                            true,
                            null
                        )
                    } else {
                        //Firebase add event
                        val bundle = Bundle()
                        bundle.putString(
                            AppConstants.FirEventKey.screenName,
                            AppConstants.FirEventScreen.whenNwhere
                        )
                        if (getUserPreferenceAccountInfo() != null) {
                            bundle.putString(
                                AppConstants.FirEventKey.userId,
                                getUserPreferenceAccountInfo()?.data?.user_id
                            )
                        }
                        FirebaseUtils.addFirebaseEvent(
                            activity,
                            AppConstants.FirEventName.nextButton,
                            bundle
                        )
                        fragmentTransaction(
                            R.id.mainLayout,
                            AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                            UploadPhotoFragment(),
                            true,
                            null
                        )
                    }
                }
            } catch (e: Throwable) {
                // Any exception after the successful response, including one during navigation,
                // ends here with only a toast; the progress dialog was already hidden before the
                // code check.
                context?.let { Toast.makeText(it, "Something went wrong, please try again", Toast.LENGTH_LONG).show() }
            }

        }
    }
}
