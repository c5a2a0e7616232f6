/*
 * Lets the user either fill in missing profile details and send them to the server, or build a
 * search filter for one of two user lists. initView reads the intent extras, sets the icons, fills
 * the form and then attaches the listeners. Each dropdown field opens a dialog, and the dialog
 * reports back through one of the listener callbacks, which writes the chosen keys into the field.
 * Province and city depend on each other, and so do year and intake. In filter mode, submit copies
 * the form into shared FirebaseUtils fields, may charge coins and then finishes with RESULT_OK. In
 * profile mode, submit validates the form and then starts the network calls.
 */
package com.torbefen.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.onboarding.dialogs.GenderDialogFragment
import com.torbefen.onboarding.dialogs.IntakeDialogFragment
import com.torbefen.onboarding.dialogs.LanguageDialogFragment
import com.torbefen.onboarding.dialogs.YearDialogFragment
import com.torbefen.onboarding.model.DropDownRespModel
import com.torbefen.onboarding.model.DropDownRespModel.Data.Dropdowninfo.Year
import com.torbefen.onboarding.model.DropDownRespModel.Data.Dropdowninfo.Years
import com.torbefen.purchase.CoinsUtilFunctions
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.University
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.BasicDialogFragment
import com.torbefen.utils.dialogUtils.DropdownDialogFragment
import com.torbefen.utils.dialogUtils.UniversityDialogFragment
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.android.synthetic.main.activity_missing_information.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements eight dropdown listener interfaces so that every dialog it opens can call back into
 * the matching onFinish method, which writes the result into the field that opened the dialog.
 */
class MissingInformationActivity : BaseActivity(), BasicDialogFragment.DropdownDialogListener,
    UniversityDialogFragment.DropdownDialogListener, CountryDialogFragment.DropdownDialogListener,
    LanguageDialogFragment.DropdownDialogListener, GenderDialogFragment.DropdownDialogListener,
    YearDialogFragment.DropdownDialogListener, IntakeDialogFragment.DropdownDialogListener,
    DropdownDialogFragment.DropdownDialogListener {
    /**
     * Chooses the mode. True means filter mode and false means missing-profile mode; the value
     * only changes when the STUDENT_FILTER extra is present.
     */
    var isStudentFilter: Boolean = false
    /**
     * Rebuilt by onFinishSelectionCountry as the country_id of each pick followed by a comma. For
     * example, ids 4 and 9 give "4,9,". It is passed back to the country dialog as ALL_ITEMS.
     */
    var countryIdList: String? = String()
    /**
     * Nothing in this class adds to this list; its contents reach the province dialog joined with
     * the ", " separator that joinToString uses by default.
     */
    var provincesList: ArrayList<String> = ArrayList()
    /**
     * Maps a province name to its cities. onFinishSelection trims each key before it compares it
     * with the chosen province.
     */
    var citiesMap: HashMap<String, ArrayList<String>> = HashMap()
    /**
     * Replaced with an empty list on every province pick, and then with the matching citiesMap
     * list when one exists. The city dialog receives it joined into one string.
     */
    var citiesList: ArrayList<String> = ArrayList()
    /**
     * Serialized to JSON with Gson each time the year dialog opens.
     */
    var yearList: ArrayList<DropDownRespModel.Data.Dropdowninfo.Year> = ArrayList()
    /**
     * Holds nested lists of Years entries. The intake listener flattens them and keeps only the
     * entries whose year equals the year that is shown.
     */
    var intakeList: DropDownRespModel.Data.Dropdowninfo.Months =
        DropDownRespModel.Data.Dropdowninfo.Months(ArrayList())
    /**
     * Read from the typeKey extra. It chooses between the co-traveller (student) set of filter
     * fields and the service-exp set, and it is returned in the result intent.
     */
    var userType: String = ""
    /**
     * Loaded once in initView from the stored preferences; while it is null, the profile-mode
     * prefill is skipped.
     */
    var accountInfoModel: UserAccountInfoModel? = null

    /**
     * setContentView must run before initView, because initView reaches the synthetic view
     * properties immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missing_information)
        initView()
    }

    /**
     * The extras are read first because fillExistingInfo branches on isStudentFilter and userType;
     * the listeners are attached last, after the fields hold their starting values.
     */
    private fun initView() {
        accountInfoModel = getUserPreferenceAccountInfo()
        // When there are no extras, the defaults stay in place; getString is given "" as the
        // fallback, so userType is never null.
        intent?.extras?.let {
            if (it.containsKey(AppConstants.STUDENT_FILTER))
                isStudentFilter = it.getBoolean(AppConstants.STUDENT_FILTER)
            if (it.containsKey(AppConstants.PutExtraKeys.typeKey))
                userType = it.getString(AppConstants.PutExtraKeys.typeKey, "")
        }

        setVectorIcon()
        fillExistingInfo()
        addListeners()
    }

    /**
     * Every field gets a start icon; the four dependent dropdowns (province, city, year, intake)
     * also get a down arrow at the end. The vector drawables are inflated through
     * AppCompatResources.
     */
    private fun setVectorIcon() {
        iv_reset.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_restart)
        )
        tv_nationality.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_country),
            null,
            null,
            null
        )
        edt_gender.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_gender_equality),
            null,
            null,
            null
        )
        tv_province.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_pincode),
            null,
            AppCompatResources.getDrawable(this, R.drawable.ic_arrow_down),
            null
        )
        tv_arrival_city.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_city),
            null,
            AppCompatResources.getDrawable(this, R.drawable.ic_arrow_down),
            null
        )
        tv_year.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_year),
            null,
            AppCompatResources.getDrawable(this, R.drawable.ic_arrow_down),
            null
        )
        tv_intake.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_intake),
            null,
            AppCompatResources.getDrawable(this, R.drawable.ic_arrow_down),
            null
        )
        tv_visa_status.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_visa_status),
            null,
            null,
            null
        )
        tv_languages.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_language),
            null,
            null,
            null
        )
        edt_university.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_school),
            null,
            null,
            null
        )
        edt_user_type.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_user_newstudent),
            null,
            null,
            null
        )
        et_email.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_email),
            null,
            null,
            null
        )
    }

    /**
     * Runs at start and again after a reset. It only ever sets views to VISIBLE, so a field shown
     * once stays shown for the life of the activity.
     */
    private fun fillExistingInfo() {
        // Profile mode needs a stored model and must not be filter mode. With no model and no
        // filter flag, the form stays as the layout defines it.
        if (accountInfoModel != null && !isStudentFilter) {
            val email = accountInfoModel?.data?.email
            et_email.setText(email)
            val nationality = accountInfoModel?.data?.origin
            tv_nationality.text = nationality
            val gender = accountInfoModel?.data?.sex
            edt_gender.setText(gender)
            // A missing age becomes 0 and counts as unset, so edt_age is left empty rather than
            // showing "0".
            val age = accountInfoModel?.data?.age ?: 0
            if (age > 0)
                edt_age.setText(age.toString())
            val visaStatus = accountInfoModel?.data?.visa_status
            tv_visa_status.text = visaStatus
            val languages = accountInfoModel?.data?.languages
            // A list such as ["English","Urdu"] is shown as "English, Urdu"; a null list leaves
            // the text empty, and the language check below then treats it as missing.
            tv_languages.text = if (languages != null) TextUtils.join(", ", languages) else null
            val university = accountInfoModel?.data?.university
            edt_university.setText(university)
            // Each row is revealed only when its value is missing, so the user sees just the
            // fields that still need input.
            if (nationality.isNullOrEmpty())
                tv_nationality.visibility = View.VISIBLE
            // The gender and age row is shown when the email is empty, when the age is 0, or when
            // the gender is empty. For example, email "a@b", age 25 and gender "" show it, while
            // email "a@b", age 25 and gender "Male" leave it untouched.
            if (!email.isNullOrEmpty()) {
                if (age > 0) {
                    if (gender.isNullOrEmpty())
                        ll_gender_age.visibility = View.VISIBLE
                } else {
                    ll_gender_age.visibility = View.VISIBLE
                }
            } else {
                ll_gender_age.visibility = View.VISIBLE
            }

            if (visaStatus.isNullOrEmpty())
                tv_visa_status.visibility = View.VISIBLE
            // Checks the displayed text rather than the list, so an empty list counts as missing
            // in the same way as null.
            if (tv_languages.text.toString().trim().isEmpty()) {
                tv_language_label.visibility = View.VISIBLE
                tv_languages.visibility = View.VISIBLE
            }
            // The university row is only required, and only shown, for students.
            if (university.isNullOrEmpty() && UtilFunctions.isUserStudent()) {
                tv_university_label.visibility = View.VISIBLE
                edt_university.visibility = View.VISIBLE
            }
            if (email.isNullOrEmpty()) {
                tv_email_label.visibility = View.VISIBLE
                et_email.visibility = View.VISIBLE
            }
        } else if (isStudentFilter) {
            tv_title.text = resources.getString(R.string.filter)
            when (userType) {
                AppConstants.USERTYPE_LOCAL_BUDDY -> {
                    tv_missing_des.text =
                        resources.getString(R.string.filter_local_mentor_description)
                }
                AppConstants.USERTYPE_PROF_MENTOR -> {
                    tv_missing_des.text =
                        resources.getString(R.string.filter_service_exp_description)
                }
                else -> {
                    tv_missing_des.text = resources.getString(R.string.filter_description)
                }
            }

            edt_firstname.setText(FirebaseUtils.serviceExpFilteredFName)
            edt_lastname.setText(FirebaseUtils.serviceExpFilteredLName)
            tv_nationality.text = FirebaseUtils.serviceExpFilteredNationality
            edt_age.setText(FirebaseUtils.serviceExpFilteredAge)
            edt_gender.setText(FirebaseUtils.serviceExpFilteredGender)
            tv_languages.text = FirebaseUtils.serviceExpFilteredLanguage
            // These rows and the reset icon are shown for every filter type.
            tv_nationality.visibility = View.VISIBLE
            ll_gender_age.visibility = View.VISIBLE
            tv_language_label.visibility = View.VISIBLE
            tv_languages.visibility = View.VISIBLE
            iv_reset.visibility = View.VISIBLE
            ll_name.visibility = View.VISIBLE

            // Co-travellers also get the visa, user type, where and when rows, plus university for
            // students, and the full student filter set is restored into them.
            if (userType == AppConstants.USERTYPE_COTRAVELLER) {
                tv_visa_status.visibility = View.VISIBLE
                if (UtilFunctions.isUserStudent()) {
                    tv_university_label.visibility = View.VISIBLE
                    edt_university.visibility = View.VISIBLE
                }
                tv_user_type_label.visibility = View.VISIBLE
                edt_user_type.visibility = View.VISIBLE
                ll_where.visibility = View.VISIBLE
                ll_when.visibility = View.VISIBLE
                edt_firstname.setText(FirebaseUtils.studentFilteredFName)
                edt_lastname.setText(FirebaseUtils.studentFilteredLName)
                tv_nationality.text = FirebaseUtils.studentFilteredNationality
                edt_age.setText(FirebaseUtils.studentFilteredAge)
                tv_visa_status.text = FirebaseUtils.studentFilteredVisaStatus
                edt_gender.setText(FirebaseUtils.studentFilteredGender)
                tv_languages.text = FirebaseUtils.studentFilteredLanguage
                edt_university.text = FirebaseUtils.studentFilteredUniversity
                tv_province.text = FirebaseUtils.studentFilteredProvince
                tv_arrival_city.text = FirebaseUtils.studentFilteredCity
                tv_year.text = FirebaseUtils.studentFilteredYear
                tv_intake.text = FirebaseUtils.studentFilteredMonth
                edt_user_type.text = FirebaseUtils.studentFilteredUserType
                // Only co-travellers load the where details. These fill the year and month
                // lists, then chain the province and city lookup.
                callWhereDetailsAPI()
            }
        }
    }

    /**
     * Returns early without storing, charging or finishing when a dependent pair is half filled.
     * Otherwise it stores the form, charges coins when a filter is active and the user is not
     * premium, and finishes.
     */
    private fun setGlobalFilterData() {
        if (userType == AppConstants.USERTYPE_COTRAVELLER) {
            // These checks run on the form before any FirebaseUtils field is written, so returning
            // here keeps the earlier filter, skips the coin charge and does not finish. A
            // year needs a month; an empty year with an empty month passes.
            if (tv_intake.text.toString().trim().isEmpty()) {
                // For example, year "2024" with an empty month is refused, while year "2024" with
                // month "Sep" is accepted.
                if (tv_year.text.toString().trim().isNotEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_select_nearest_month),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }

            if (tv_arrival_city.text.toString().trim().isEmpty()) {
                // A province with no city is refused; an empty province with an empty city is
                // accepted.
                if (tv_province.text.toString().trim().isNotEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_select_city),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }

            // Every value is trimmed, so a field holding only spaces is stored as an empty string.
            FirebaseUtils.studentFilteredFName = edt_firstname.text.toString().trim()
            FirebaseUtils.studentFilteredLName = edt_lastname.text.toString().trim()
            FirebaseUtils.studentFilteredNationality = tv_nationality.text.toString().trim()
            FirebaseUtils.studentFilteredAge = edt_age.text.toString().trim()
            FirebaseUtils.studentFilteredVisaStatus = tv_visa_status.text.toString().trim()
            FirebaseUtils.studentFilteredGender = edt_gender.text.toString().trim()
            FirebaseUtils.studentFilteredLanguage = tv_languages.text.toString().trim()
            FirebaseUtils.studentFilteredUniversity = edt_university.text.toString().trim()
            FirebaseUtils.studentFilteredProvince = tv_province.text.toString().trim()
            FirebaseUtils.studentFilteredCity = tv_arrival_city.text.toString().trim()
            FirebaseUtils.studentFilteredYear = tv_year.text.toString().trim()
            FirebaseUtils.studentFilteredMonth = tv_intake.text.toString().trim()
            FirebaseUtils.studentFilteredUserType = edt_user_type.text.toString().trim()
        } else {
            FirebaseUtils.serviceExpFilteredFName = edt_firstname.text.toString().trim()
            FirebaseUtils.serviceExpFilteredLName = edt_lastname.text.toString().trim()
            FirebaseUtils.serviceExpFilteredNationality = tv_nationality.text.toString().trim()
            FirebaseUtils.serviceExpFilteredAge = edt_age.text.toString().trim()
            FirebaseUtils.serviceExpFilteredGender = edt_gender.text.toString().trim()
            FirebaseUtils.serviceExpFilteredLanguage = tv_languages.text.toString().trim()
        }
        // Stays 0 so the activity finishes at once, unless coins are deducted; then the delay
        // gives the coin dialog opened just before two seconds on screen before the finish.
        var finishActivityInterval: Long = 0
        //deduct coins if applied any filter
        if (FirebaseUtils.checkIfFellowAspirantFilterApply() || FirebaseUtils.isServiceExpFilterApplied()) {
            // Premium users pass without coins. Other users pass only when their balance is at
            // least filterUse, so a balance exactly equal to it is enough and leaves 0.
            if (UtilFunctions.isPremiumUser(
                    this,
                    needToOpenPurchase = false,
                    needToshowBackButton = true
                ) || FirebaseUtils.userCurrentCoins >= AppConstants.CoinDeduction.filterUse
            ) {
                // Premium status is checked again to decide whether to charge. Only non-premium
                // users lose coins: the local balance drops and the server update receives the
                // same amount.
                if (!UtilFunctions.isPremiumUser(
                        this,
                        needToOpenPurchase = false,
                        needToshowBackButton = true
                    )
                ) {
                    FirebaseUtils.userCurrentCoins -= AppConstants.CoinDeduction.filterUse
                    CoinsUtilFunctions.updateUserCoins(AppConstants.CoinDeduction.filterUse)
                    CoinsUtilFunctions.setAddedDialog(
                        this,
                        true,
                        AppConstants.CoinDeduction.filterUse
                    )
                    finishActivityInterval = 2000
                }
            } else {
                // Shows the balance dialog, then resets through the reset icon's listener. This
                // clears the filter set that was just written and refills the form, and the
                // activity stays open.
                CoinsUtilFunctions.openInsufficientBalanceDialog(this)
                iv_reset.performClick()
                return
            }
        }

        // The result carries userType so that the calling screen can tell which filter changed.
        Handler().postDelayed({
            val returnIntent = Intent()
            returnIntent.putExtra(AppConstants.PutExtraKeys.typeKey, userType)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }, finishActivityInterval)


    }

    /**
     * Each dropdown listener passes the field's current text as the preselected value. All dialogs
     * share the tag "add_dropdown_dialog".
     */
    private fun addListeners() {
        // Clears only the filter set that matches userType, then calls fillExistingInfo so the
        // form shows the now-cleared stored values.
        iv_reset.setOnClickListener {
            if (userType == AppConstants.USERTYPE_COTRAVELLER)
                FirebaseUtils.resetFellowAspirantFilter()
            else
                FirebaseUtils.resetServiceExpFilter()
            fillExistingInfo()
            Toast.makeText(
                this,
                getString(R.string.filter_has_cleared),
                Toast.LENGTH_SHORT
            ).show()

        }
        // Passes countryIdList and marks the request as a nationality pick through
        // COUNTRY_TYPE_NATIONALITY.
        tv_nationality.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_COUNTRY,
                tv_nationality.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            bundle.putString(
                AppConstants.ALL_ITEMS,
                countryIdList
            )
            bundle.putString(
                AppConstants.COUNTRY_TYPE,
                AppConstants.COUNTRY_TYPE_NATIONALITY
            )
            val addHourDialogFragment = CountryDialogFragment()
            addHourDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            addHourDialogFragment.arguments = bundle
            addHourDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }

        edt_gender.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_GENDER,
                edt_gender.text.toString(),
                multiselection = false,
                fromActivity = true
            )

            // The three gender options come from string resources, so they follow the app's
            // locale.
            val allItem = arrayListOf<Any>()
            allItem.add(resources.getString(R.string.male))
            allItem.add(resources.getString(R.string.female))
            allItem.add(resources.getString(R.string.gender_not_disclosed))
            bundle.putParcelableArrayList(AppConstants.ALL_ITEMS, allItem as ArrayList<Parcelable>)

            val addHourDialogFragment = GenderDialogFragment()
            addHourDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            addHourDialogFragment.arguments = bundle
            addHourDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }
        // Visa status uses the plain string-list dialog; its result comes back through
        // onFinishSelectionItem with OPTION_VISA_STATUS.
        tv_visa_status.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_VISA_STATUS,
                tv_visa_status.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            bundle.putStringArrayList(
                AppConstants.ALLITEMSLIST,
                UtilFunctions.getListofVisaStatus()
            )
            val addHourDialogFragment = BasicDialogFragment()
            addHourDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            addHourDialogFragment.arguments = bundle
            addHourDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }
        // Languages is the only multi-select dialog here; its keys come back joined by commas in
        // onFinishSelectionLanguage.
        tv_languages.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_LANGUAGES,
                tv_languages.text.toString(),
                multiselection = true,
                fromActivity = true
            )
            val addHourDialogFragment = LanguageDialogFragment()
            addHourDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            addHourDialogFragment.arguments = bundle
            addHourDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }
        edt_university.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_UNIVERSITY,
                edt_university.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            val uniDialogFragment = UniversityDialogFragment()
            uniDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            uniDialogFragment.arguments = bundle
            uniDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }

        tv_province.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_PROVINCE,
                tv_province.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            bundle.putString(
                AppConstants.ALL_ITEMS,
                provincesList.joinToString()
            )
            // HAS_UK is true when the account's arrival_country equals UNITED_KINGDOM, ignoring
            // case. A null country or a null model turns into the text "null" through toString, so
            // HAS_UK is false.
            if (accountInfoModel?.data?.arrival_country.toString().equals(
                    AppConstants.UNITED_KINGDOM,
                    true
                )
            )
                bundle.putBoolean(AppConstants.HAS_UK, true)
            else
                bundle.putBoolean(AppConstants.HAS_UK, false)
            val dropdownDialogFragment = DropdownDialogFragment()
            dropdownDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            dropdownDialogFragment.arguments = bundle
            dropdownDialogFragment.show(
                this.supportFragmentManager,
                "add_dropdown_dialog"
            )
        }
        tv_arrival_city.setOnClickListener {
            // Whitespace-only province text is rejected as well, because of the isBlank check; the
            // city dialog always gets HAS_UK false.
            if (!tv_province.text.isNullOrEmpty() && !tv_province.text.isBlank()) {
                val bundle = UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_CITY,
                    tv_arrival_city.text.toString(),
                    multiselection = false,
                    fromActivity = true
                )

                bundle.putString(AppConstants.ALL_ITEMS, citiesList.joinToString())
                bundle.putBoolean(AppConstants.HAS_UK, false)
                val dropdownDialogFragment = DropdownDialogFragment()
                dropdownDialogFragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    R.style.CustomDialog
                )
                dropdownDialogFragment.arguments = bundle
                dropdownDialogFragment.show(
                    this.supportFragmentManager,
                    "add_dropdown_dialog"
                )
            } else {
                Toast.makeText(
                    this,
                    "Please select Province first",
                    Toast.LENGTH_LONG
                ).show()
            }

        }
        tv_year.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_YEAR,
                tv_year.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            // A TypeToken keeps the generic list type, so Gson serializes each Year element by its
            // own fields.
            val yearListNew = Gson().toJson(
                yearList,
                object : TypeToken<ArrayList<Year>>() {

                }.type
            )
            bundle.putString(
                AppConstants.ALL_ITEMS,
                yearListNew
            )
            val dropdownDialogFragment = YearDialogFragment()
            dropdownDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            dropdownDialogFragment.arguments = bundle
            dropdownDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }
        tv_intake.setOnClickListener {
            // The months depend on the chosen year, so the dialog is blocked until a non-blank
            // year is set.
            if (!tv_year.text.isNullOrEmpty() && !tv_year.text.isBlank()) {
                val monthsList = arrayListOf<Years>()
                // Flattens the nested lists and keeps matches on the trimmed year. For example,
                // year "2024" with [[2023 entry, 2024 entry], [2024 entry]] yields the two 2024
                // entries.
                intakeList.years.forEach { childList ->
                    childList.forEach { item ->
                        if (tv_year.text.toString().trim() == item.year.toString().trim())
                            monthsList.add(item)
                    }
                }

                val bundle = UtilFunctions.getFragmentBundles(
                    AppConstants.OPTION_INTAKE,
                    tv_intake.text.toString(),
                    multiselection = false,
                    fromActivity = true
                )
                val intakeListNew = Gson().toJson(
                    monthsList,
                    object : TypeToken<ArrayList<Years>>() {

                    }.type
                )
                bundle.putString(
                    AppConstants.ALL_ITEMS,
                    intakeListNew
                )
                val dropdownDialogFragment = IntakeDialogFragment()
                dropdownDialogFragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    R.style.CustomDialog
                )
                dropdownDialogFragment.arguments = bundle
                dropdownDialogFragment.show(
                    this.supportFragmentManager,
                    "add_dropdown_dialog"
                )
            } else {
                Toast.makeText(
                    this,
                    "Please select Year first",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // The user type options come from UtilFunctions.getUserTypes; the result is handled by
        // onFinishSelectionItem.
        edt_user_type.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_USER_TYPE,
                edt_user_type.text.toString(),
                multiselection = false,
                fromActivity = true
            )
            bundle.putStringArrayList(
                AppConstants.ALLITEMSLIST,
                UtilFunctions.getUserTypes(this)
            )
            val addHourDialogFragment = BasicDialogFragment()
            addHourDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog
            )
            addHourDialogFragment.arguments = bundle
            addHourDialogFragment.show(this.supportFragmentManager, "add_dropdown_dialog")
        }
        btn_submit.setOnClickListener {
            // Filter mode runs only the pair checks inside setGlobalFilterData, while profile mode
            // must pass validateFields before any network call.
            if (isStudentFilter) {
                setGlobalFilterData()
            } else {
                if (validateFields()) {
                    callUserInfoAPI()
                }
            }
        }
    }

    /**
     * Unlike the other callbacks, this one shows the map's values, not its keys, and an empty map
     * writes "" into the field. For example, {"k1":"A","k2":"B"} gives "A,B" in HashMap iteration
     * order.
     */
    override fun onFinishSelectionItem(
        selectedItemSet: HashMap<String, String>,
        clickedItem: String?
    ) {
        var selectedItems = ""
        val idItems = if (selectedItemSet.size > 0) {
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedItems += "$value,"
                ids += "$key,"
            }
            // Drops the trailing comma, so "A,B," becomes "A,B".
            selectedItems.substring(0, selectedItems.length - 1)
        } else {
            selectedItems
        }

        if (clickedItem == AppConstants.OPTION_VISA_STATUS) {
            tv_visa_status.text = idItems
        } else if (clickedItem == AppConstants.OPTION_USER_TYPE) {
            edt_user_type.text = idItems
        }
    }

    override fun onFinishSelectionUniversity(
        selectedItemSet: HashMap<String, University>,
        clickedItem: String?
    ) {
        // Only a non-empty selection replaces the university text; an empty one leaves the
        // previous value.
        if (clickedItem == AppConstants.OPTION_UNIVERSITY) {
            if (selectedItemSet.size > 0) {
                var ids = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    ids += "$key,"
                }
                edt_university.text =
                    ids.substring(0, ids.length - 1)

            }
        }
    }

    override fun onFinishSelectionCountry(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        // countryIdList is rebuilt only for a non-empty country pick, so cancelling keeps the
        // previous ids.
        if (selectedItemSet.size > 0) {
            if (clickedItem == AppConstants.OPTION_COUNTRY) {
                var ids = ""
                countryIdList = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    ids += "$key,"
                    countryIdList += "${value.country_id},"


                }
                // The keys are the country names shown; for example, "Pakistan," becomes
                // "Pakistan" once the trailing comma is cut.
                tv_nationality.text =
                    ids.substring(0, ids.length - 1)

            }
        }
    }

    override fun onFinishSelectionLanguage(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        // The keys are joined with commas and no spaces, for example "English,Urdu";
        // callAccountInfoAPI later splits on commas.
        if (selectedItemSet.size > 0) {
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                ids += "$key,"
            }
            tv_languages.text =
                ids.substring(0, ids.length - 1)
        }
    }

    override fun onFinishGenderSelection(
        selectedItemSet: HashMap<String, Data>,
        clickedItem: String?
    ) {
        // The gender field is editable text, so the result is wrapped in an Editable instead of
        // being assigned as a plain string.
        if (selectedItemSet.size > 0) {
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                ids += "$key,"
            }
            edt_gender.text =
                Editable.Factory.getInstance().newEditable(ids.substring(0, ids.length - 1))

        }
    }

    override fun onFinishSelectionYear(
        selectedItemSet: HashMap<String, Year>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                ids += "$key,"
            }
            val newYear = ids.substring(0, ids.length - 1)
            // Changing the year clears the intake because the months belong to a year. For
            // example, "2024" to "2025" clears the intake, while picking "2024" again keeps it.
            if (tv_year.text.toString().trim() != newYear.trim())
                tv_intake.text = ""
            tv_year.text =
                newYear
        }
    }

    override fun onFinishSelectionIntake(
        selectedItemSet: HashMap<String, Years>,
        clickedItem: String?
    ) {
        if (selectedItemSet.size > 0) {
            var ids = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                ids += "$key,"
            }
            tv_intake.text =
                ids.substring(0, ids.length - 1)
        }
    }


    override fun onFinishSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (selectedItemSet.size > 0) {
            // A province pick always clears the city and empties citiesList first, so a city from
            // another province can't stay selected.
            if (clickedItem == AppConstants.OPTION_PROVINCE) {
                citiesList = arrayListOf()
                var ids = ""
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    ids += "$key,"
                }
                tv_province.text =
                    ids.substring(0, ids.length - 1)
                tv_arrival_city.text = ""
                var isCityAdded = false
                var selectedProvince = ""
                // return@forEach only ends the current lambda call, so every entry is visited; the
                // outcome depends only on whether any trimmed key equals the province.
                citiesMap.forEach { (cityName, cities) ->
                    selectedProvince = tv_province.text.toString().trim()
                    if (selectedProvince == cityName.trim()) {
                        isCityAdded = true
                        return@forEach
                    }
                }
                // If no key matches, citiesList stays empty and the city dialog receives an empty
                // string.
                if (!TextUtils.isEmpty(tv_province.text.toString()) && isCityAdded) {
                    selectedProvince = tv_province.text.toString().trim()
                    // isCityAdded confirmed that a key matches once trimmed, so this finds a list.
                    citiesList = citiesMap.entries.first { it.key.trim() == selectedProvince }.value
                }
            } else if (clickedItem == AppConstants.OPTION_CITY) {

                var ids = ""
                // The city keys are joined in the same way as the province keys, with the trailing
                // comma removed.
                for ((key, value) in selectedItemSet) {
                    println("$key = $value")
                    ids += "$key,"
                }
                tv_arrival_city.text =
                    ids.substring(0, ids.length - 1)

            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. Age is
     * only checked for emptiness, university is only required for students, and email must be
     * non-empty and pass UtilFunctions.isValid.
     */
    private fun validateFields(): Boolean {
        val nationality = tv_nationality.text.toString().trim()
        if (nationality.isEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_select_nationality),
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        val gender = edt_gender.text.toString().trim()
        if (gender.isEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_select_gender),
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        val age = edt_age.text.toString().trim()
        if (age.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.please_fill_age), Toast.LENGTH_LONG)
                .show()
            return false
        }

        val visaStatus = tv_visa_status.text.toString().trim()
        if (visaStatus.isEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_select_visa_status),
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        val language = tv_languages.text.toString().trim()
        if (language.isEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_select_language),
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        val university = edt_university.text.toString().trim()
        if (university.isEmpty() && UtilFunctions.isUserStudent()) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_select_university),
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        val email = et_email.text.toString().trim()
        if (email.isEmpty() || !UtilFunctions.isValid(et_email.text.toString())) {
            Toast.makeText(
                this,
                resources.getString(R.string.error_email_validation),
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        return true
    }


    /**
     * The student info update runs only when isUserTypeStudentPermanentAndWorker is true; other
     * users go straight to callAccountInfoAPI. On success the chain
     * is sendStudentInfoRequest, callAccountInfoAPI and then getUserAccountInfo, which finishes
     * with RESULT_OK.
     */
    private fun callUserInfoAPI() {
        // Students, permanent residents and workers first send university and visa status; the
        // progress dialog is shown before the coroutine starts on the main thread.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            setProgressDialogShow()
            val userRequestModel = StudentRequestModel()
            userRequestModel.university = edt_university.text.toString().trim()
            userRequestModel.visa_status = tv_visa_status.text.toString().trim()
            val apiService = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                sendStudentInfoRequest(apiService, userRequestModel)
            }
        } else {
            callAccountInfoAPI()
        }
    }

    /**
     * Builds the account request from the form and sends it on the main dispatcher. The age is
     * left unset when the field is blank.
     */
    fun callAccountInfoAPI() {
        setProgressDialogShow()
        val userRequestModel = AccountRequestModel()
        userRequestModel.origin = tv_nationality.text.toString().trim()
        userRequestModel.sex = edt_gender.text.toString().trim()
        if (edt_age.text.toString().trim().isNotEmpty())
            userRequestModel.age = edt_age.text.toString().trim().toInt()
        // Splits on commas and trims each part, so "English, Urdu" becomes ["English","Urdu"].
        userRequestModel.languages =
            tv_languages.text.trim().split(",").map { it.trim() } as ArrayList<String>
        userRequestModel.email = et_email.text.toString().trim()

        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            sendAccountInfoRequest(apiService, userRequestModel)
        }
    }

    /**
     * Shows progress, then calls the one-argument getUserAccountInfo with a new API service inside
     * a main-thread coroutine.
     */
    fun getUserAccountInfo() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            // The fresh account info is saved under ACCOUNT_INFO.
            // getUserPreferenceAccountInfo reads that key when the activity starts.
            getUserAccountInfo(apiService)
        }
    }

    /**
     * Called only from filter mode for co-travellers; it shows progress before the coroutine
     * starts.
     */
    private fun callWhereDetailsAPI() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            // Provinces and cities are only fetched after the where details succeed. On
            // failure the chain stops.
            loadWhereDetails(apiService)
        }
    }

    /**
     * Public entry point for the province and city lookup; like the other calls, it shows progress
     * and then runs on the main dispatcher.
     */
    fun callProvinceCityApi() {
        setProgressDialogShow()
        val apiService = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            loadProvinceCities(apiService)
        }
    }

    /**
     * Leaves without calling setResult, so the calling screen receives Android's default
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
