/*
 * Shows and edits the user's contact details: a WhatsApp number held by a country-code picker and
 * an alternate email that is checked as it is typed. initView fills the fields from the cached
 * account info and wires the listeners. Tapping the contact field opens
 * MobileVerificationActivity, and its result in onActivityResult sets the number and saves at once
 * with the verified flag. Both the submit button and verification save through callAccountInfoAPI,
 * which on success calls getUserAccountInfo to refetch and cache the account. selectedCountryCode
 * is the state they share: loading and verification write it, and every save reads it.
 */
package com.torbefen.userprofile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import com.torbefen.R
import com.torbefen.activities.MobileVerificationActivity
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.fragment_profile_contact.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ContactProfileFragment : BaseFragment() {
    /**
     * Starts empty and stays empty when the cached info has no country code; the save sends it as
     * it stands.
     */
    var selectedCountryCode = ""
    /**
     * Request code that onActivityResult matches to recognise the verification result.
     */
    val MOBILE_VERIFICATION = 105

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        var data = getUserPreferenceAccountInfo()
        edt_altemail?.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_email) }, null, null, null)

        selectedCountryCode = data?.data?.country_code ?: ""
        // Runs before setFullNumber so that edt_contact is already registered with the picker when
        // the stored number is applied.
        setupContactNumber()
        if (data?.data?.whatsapp_contact != null) {
            try {
                // The code and the national number are joined as plain strings, so code "1" and
                // contact "5550100" become "15550100"; any exception is swallowed so that a
                // rejected number does not stop initView.
                ccp?.setFullNumber(
                        (selectedCountryCode ?: "") + (data?.data?.whatsapp_contact ?: ""))
            } catch (e: Exception) {
            }
        }

        edt_altemail?.setText(data?.data?.alternate_email)

        // The watcher only shows an error on the field; callAccountInfoAPI reads the email text
        // without looking at that error.
        edt_altemail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charSeq: Editable?) {
                // Blank or whitespace-only text gets the required-email error; otherwise
                // UtilFunctions.isValid decides between the format error and clearing it.
                if (TextUtils.isEmpty(charSeq?.trim().toString())) {
                    edt_altemail.error = resources.getString(R.string.error_email)
                } else if (!UtilFunctions.isValid(charSeq.toString())) {
                    edt_altemail.error = resources
                            .getString(R.string.error_email_validation)
                } else {
                    edt_altemail.error = null
                }
            }

            override fun beforeTextChanged(
                    charSeq: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                    charSeq: CharSequence?, start: Int, before: Int, count: Int
            ) {}
        })
        ccp?.setOnClickListener { }

        // The number is changed here only through the verification screen, whose result comes back
        // in onActivityResult.
        edt_contact?.setOnClickListener {
            startActivityForResult(Intent(context, MobileVerificationActivity::class.java), MOBILE_VERIFICATION)
        }

        btn_submit.setOnClickListener {
            // A manual submit saves without marking the number as verified.
            callAccountInfoAPI(false)
            FirebaseUtils.setAnalytics(
                    context,
                    AppConstants.FirEventName.profileSubmit,
                    AppConstants.FirEventScreen.profile
            )
        }
    }

    private fun setupContactNumber() {
        ccp?.registerPhoneNumberTextView(edt_contact)
        ccp?.setOnCountryChangeListener { }
    }

    private fun callAccountInfoAPI(isNumberVerified: Boolean) {
        setProgressDialogShow()
        var model = AccountRequestModel()
        // whatsapp_contact is filled only when the picker yields a parsed number; otherwise the
        // model keeps its default.
        if (ccp.phoneNumber != null) {
            model.whatsapp_contact = ccp.phoneNumber.nationalNumber
        }
        model.country_code = selectedCountryCode
        model.alternate_email = edt_altemail.text.toString().trim()
        // The flag is set only when true, so an unverified save leaves the model's default in
        // place.
        if (isNumberVerified) {
            model.is_number_verified = isNumberVerified
        }
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request = service.setAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), model)
            // Every path hides the progress dialog. A non-200 code or any exception shows a
            // message to the user.
            try {
                val result = request.await()
                setProgressDialogHide()
                if (result.code == 200) {
                    // A successful save triggers a refetch so the stored account info matches the
                    // server. The "Profile Updated" toast appears only after that refetch
                    // succeeds, and runs only while the fragment is still added.
                    if (isAdded) getUserAccountInfo()
                } else {
                    showSaveFailed()
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
                showSaveFailed()
            } catch (e: Throwable) {
                setProgressDialogHide()
                showSaveFailed()
            }
        }
    }

    private fun showSaveFailed() {
        context?.let { Toast.makeText(it, "Profile could not be updated", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Refetches the account after a save. On code 200 it caches the response and shows the success
     * toast; other codes and errors only hide the progress dialog.
     */
    internal fun getUserAccountInfo() {
        setProgressDialogShow()
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val request = service.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                val result = request.await()
                setProgressDialogHide()
                if (result.code == 200) {
                    saveToUserPreferenceAccountInfo(result)
                    activity?.let { Toast.makeText(it, "Profile Updated", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold, so a cancelled verification or a result without data
        // changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == MOBILE_VERIFICATION && data != null){
            // A missing extra gives 0, which is then joined after the country code like any other
            // number.
            var mobile = data.getLongExtra("mobile", 0)
            selectedCountryCode = data.getStringExtra("countryCode") ?: ""
            try{
                // The save sits in the same try block, so it runs only when setFullNumber does not
                // throw.
                ccp?.setFullNumber((selectedCountryCode?:"")+ mobile)
                callAccountInfoAPI(true)
            }catch (e:Exception){

            }
        }
    }

}
