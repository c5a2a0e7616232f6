package com.torbefen.onboarding

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions

/**
 *  Onboarding fragment used for user gender selection.
 */

class GenderSelectionFragment : BaseFragment(), View.OnKeyListener {

    /**
     * Empty means no choice yet. Next refuses to continue while this stays empty.
     */
    var userGender: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_gender, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // To receive the key event of back press
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        setVectorIcon()
        // Both calls use requireView(), so they can run only here, after the view exists.
        initView()

        setCurrentProgress()
    }

    private fun initView() {

        // The incoming arguments are forwarded unchanged to UploadPhotoFragment.
        val bundle = arguments

        //*****************************************************************************************************//
        // Check if user previously select the option or not.
        userGender = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.GENDER) ?: ""

        // Set user previously selected option active.
        if (userGender == requireView().findViewById<RadioButton>(R.id.rb_option_male).text.toString()) {
            // The stored gender is the button's label text, so renaming or translating a label
            // stops it from being restored. isChecked also updates the group's checked id. The
            // group's listener is set later, so userGender keeps the stored
            // value.
            requireView().findViewById<RadioButton>(R.id.rb_option_male).isChecked = true
        } else if (userGender == requireView().findViewById<RadioButton>(R.id.rb_option_female).text.toString()) {
            requireView().findViewById<RadioButton>(R.id.rb_option_female).isChecked = true
        } else if (userGender == requireView().findViewById<RadioButton>(R.id.rb_option_nosay).text.toString()) {
            requireView().findViewById<RadioButton>(R.id.rb_option_nosay).isChecked = true
        }

        //*****************************************************************************************************//
        // Next Button Click listener .
        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener {

            // Check user selected any option . If yes then move on onboarding page else prompt for select the option.
            if (userGender.isNotEmpty()) {

                // Save the selected gender
                SharedPrefsUtils.setStringPreference(AppConstants.SAVESTATE.GENDER, userGender)

                // Firbase Event For NextBtn
                var bundle_data = Bundle()
                bundle_data.putString(
                    AppConstants.FirEventKey.screenName,
                    AppConstants.FirEventScreen.genderSelection
                )
                // The user id is attached only when account info exists. A null user_id is still
                // put as a null value.
                if (getUserPreferenceAccountInfo() != null)
                    bundle_data.putString(
                        AppConstants.FirEventKey.userId,
                        getUserPreferenceAccountInfo()?.data?.user_id
                    )
                // If the fragment is detached, activity is null, and a null Context is passed.
                FirebaseUtils.addFirebaseEvent(
                    activity,
                    AppConstants.FirEventName.nextButton,
                    bundle_data
                )

                // Move to the UploadPhotoFragment
                fragmentTransaction(
                    R.id.fragment_onboarding_holder,
                    AppConstants.FragmentTransType.REPLACE_FRAGMENT, UploadPhotoFragment(), true,
                    bundle
                )
            } else {
                // User not selected any option . Notify and remind the user to select a option before proceed.
                Toast.makeText(
                    context,
                    "Please select atleast one option",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        //*****************************************************************************************************//
        // Checked change listener
        requireView().findViewById<RadioGroup>(R.id.rg_gender)
            .setOnCheckedChangeListener { radioGroupView : RadioGroup?, _ : Int ->
                // Check for whic radio button is checked

                val radioButton = radioGroupView?.findViewById<View>(radioGroupView.checkedRadioButtonId) as? RadioButton
                // The listener also fires when the check is cleared (id -1). No button is then
                // found, and the previous userGender is kept.
                if (radioButton?.isChecked == true) {
                    // Set user gender as selected value
                    userGender = radioButton.text.toString().trim()
                }
            }

    }

    //*****************************************************************************************************//
    // Set the icons of the gender radio buttons
    private fun setVectorIcon() {

        requireView().findViewById<RadioButton>(R.id.rb_option_male)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_male) },
                null,
                context?.let { AppCompatResources.getDrawable(it, R.drawable.drawable_check_selector) },
                null
            )
        requireView().findViewById<RadioButton>(R.id.rb_option_female)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_female) },
                null,
                context?.let { AppCompatResources.getDrawable(it, R.drawable.drawable_check_selector) },
                null
            )
        requireView().findViewById<RadioButton>(R.id.rb_option_nosay)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_prefer) },
                null,
                context?.let { AppCompatResources.getDrawable(it, R.drawable.drawable_check_selector) },
                null
            )

    }

    //*****************************************************************************************************//
    // Onboarding steps counter update on the basis of user account info type
    private fun setCurrentProgress() {
        // The first true branch wins. Student, permanent, worker and service-provider users are on
        // step 6, and everyone else is on step 5.
        when {
            // The cast throws if this fragment is hosted by any activity other than
            // OnboardingActivity.
            UtilFunctions.isUserTypeStudentPermanentAndWorker() -> {
                AppConstants.OnboardingSteps.currentStep = 6
                (activity as OnboardingActivity).setStepsView()
            }
            UtilFunctions.isServiceProvider() -> {
                AppConstants.OnboardingSteps.currentStep = 6
                (activity as OnboardingActivity).setStepsView()
            }
            else -> {
                AppConstants.OnboardingSteps.currentStep = 5
                (activity as OnboardingActivity).setStepsView()
            }
        }
    }

    //*****************************************************************************************************//
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Handle onBack button action
        if (event.action != KeyEvent.ACTION_UP) return false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                this.onBackButtonPressed()
            }
        }
        // Returning false never consumes the key, so the default back handling still runs after
        // the event is logged. Filtering on ACTION_UP logs one event per press.
        return false
    }

    /**
     * This only logs the event. Navigation back is left to the default handling.
     */
    fun onBackButtonPressed() {
        // *****************************************************************************  //
        //  Back Button Firebase Event
        var bundle = Bundle()
        bundle.putString(
            AppConstants.FirEventKey.screenName,
            AppConstants.FirEventScreen.genderSelection
        )
        if (getUserPreferenceAccountInfo() != null)
            bundle.putString(
                AppConstants.FirEventKey.userId,
                getUserPreferenceAccountInfo()?.data?.user_id
            )
        FirebaseUtils.addFirebaseEvent(
            activity,
            AppConstants.FirEventName.onbordingBackBtn,
            bundle
        )
    }
}
