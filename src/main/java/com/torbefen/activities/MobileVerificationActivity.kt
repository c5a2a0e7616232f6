/*
 * Verifies a phone number with Firebase phone authentication and hands it back to the calling
 * activity as a result. The screen starts in send mode. There the verify button reads the national
 * number from the country code picker and asks Firebase to send an SMS code. When onCodeSent
 * arrives, the verification id and resend token are stored and the same button switches to OTP
 * mode. The typed OTP, or a credential Firebase completes by itself, is then signed in through
 * FirebaseAuth. On success the number and country code go into the result intent and the activity
 * finishes.
 */
package com.torbefen.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.rilixtech.widget.countrycodepicker.Country
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import java.util.concurrent.TimeUnit

class MobileVerificationActivity : BaseActivity() {
    var selectedCountryCode: String = ""
    var mobileNumber: Long = 0
    /**
     * True means the verify button requests an SMS code; false means it checks the typed OTP. Only
     * setOTPView changes it, always as the inverse of the OTP views' visibility.
     */
    var forOtp = true
    var mVerificationId: String? = null
    var mResendToken: PhoneAuthProvider.ForceResendingToken? = null
    var mCallbacks: OnVerificationStateChangedCallbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_verification)
        init()
    }

    fun init() {
        val userPreferenceInfoModel = getUserPreferenceAccountInfo()
        // The stored country code is only the starting value; the picker's change listener below
        // replaces it whenever the user picks another country.
        selectedCountryCode = userPreferenceInfoModel?.data?.country_code ?: ""
        findViewById<CountryCodePicker>(R.id.ccp)
            ?.registerPhoneNumberTextView(findViewById<View>(R.id.edt_contact) as TextView)
        findViewById<CountryCodePicker>(R.id.ccp)?.setOnCountryChangeListener { selectedCountry: Country ->
            this.selectedCountryCode = selectedCountry.phoneCode
        }
        // The saved contact is prefixed with the stored country code before being handed to the
        // picker, and any exception the picker throws is swallowed so a number it cannot take does
        // not stop init.
        if (userPreferenceInfoModel?.data?.whatsapp_contact != null) try {
            findViewById<CountryCodePicker>(R.id.ccp)
                ?.setFullNumber(selectedCountryCode + userPreferenceInfoModel.data?.whatsapp_contact)
        } catch (e: Exception) {
        }
        findViewById<AppCompatImageView>(R.id.iv_back)?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        findViewById<AppCompatImageView>(R.id.iv_back)?.setOnClickListener { onBackPressed() }
        // Resend does nothing until onCodeSent has stored a token, so it cannot fire before the
        // first request.
        findViewById<TextView>(R.id.tv_resend)?.setOnClickListener { mResendToken?.let { resendVerificationCode(completeMobile, it) } }
        findViewById<Button>(R.id.btn_verify)?.setOnClickListener {
            if (forOtp) {
                // If the picker has no parsed number, mobileNumber keeps its previous value, and
                // only a positive number starts a request.
                if (findViewById<CountryCodePicker>(R.id.ccp).phoneNumber != null) mobileNumber = findViewById<CountryCodePicker>(R.id.ccp).phoneNumber.nationalNumber
                if (mobileNumber > 0) requestOtp()
            } else {
                if (findViewById<EditText>(R.id.edt_otp).text.toString().isNotEmpty()) {
                    verifyPhoneNumberWithCode(mVerificationId, findViewById<EditText>(R.id.edt_otp).text.toString())
                } else FirebaseUtils.showSnackbar("Please enter a valid OTP", this, R.color.error_color)
            }
        }
        // Every launch starts in send mode with the OTP field, its label and resend hidden.
        setOTPView(false)
    }

    private fun setOTPView(needToShow: Boolean) {
        findViewById<TextView>(R.id.tv_otp_label)?.visibility = if (needToShow) View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.edt_otp)?.visibility = if (needToShow) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_resend)?.visibility = if (needToShow) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_verify).setText(if (needToShow) R.string.verify_otp else R.string.send)
        forOtp = !needToShow
    }

    private fun requestOtp() {
        // The callbacks are kept in a field because resendVerificationCode reuses them with a
        // non-null assertion, so a resend only works after this has run.
        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                Log.d("TAG", "onVerificationCompleted:$credential")
                val code = credential.smsCode ?: ""
                // The received code is copied into the OTP field only when it has at least 6
                // characters; sign-in proceeds either way.
                if (code.isNotEmpty() && code.length >= 6) findViewById<EditText>(R.id.edt_otp)?.setText(code)
                signInWithPhoneAuthCredential(credential)
            }

            // The progress dialog is hidden for every failure, but only invalid credentials and
            // too-many-requests show a message.
            override fun onVerificationFailed(e: FirebaseException) {
                setProgressDialogHide()
                if (e is FirebaseAuthInvalidCredentialsException) {
                    Log.e("error mobile", e.localizedMessage)
                    val view = this@MobileVerificationActivity.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, e.localizedMessage, Snackbar.LENGTH_SHORT).show()
                } else if (e is FirebaseTooManyRequestsException) {
                    val view = this@MobileVerificationActivity.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, "Quota exceeded.", Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                Log.d("Code", "onCodeSent:$verificationId")
                setProgressDialogHide()
                mVerificationId = verificationId
                mResendToken = token
                setOTPView(true)
            }
        }
        setProgressDialogShow()
        verifyPhone(completeMobile, mCallbacks)
    }

    /**
     * For example, country code "91" and mobileNumber 9876543210 give "+919876543210"; a code that
     * already starts with "+" is left as is. Because mobileNumber is a Long, any leading zeros of
     * the national number are lost.
     */
    private val completeMobile: String
        get() {
            val completeMobile = selectedCountryCode + mobileNumber
            return if (!completeMobile.startsWith("+")) "+$completeMobile" else completeMobile
        }

    private fun verifyPhone(
        completeMobile: String?,
        callbacks: OnVerificationStateChangedCallbacks?
    ) {
        // Nothing is requested when the number is null; the callbacks must be non-null, and the
        // timeout is 60 seconds.
        completeMobile?.let { PhoneAuthProvider.getInstance().verifyPhoneNumber(it, 60, TimeUnit.SECONDS, this, callbacks!!) }
    }

    private fun verifyPhoneNumberWithCode(
        verificationId: String?,
        code: String?
    ) {
        setProgressDialogShow()
        // A null id or code becomes an empty string, so sign-in fails and the failure is reported
        // through the completion listener.
        val credential = PhoneAuthProvider.getCredential(verificationId ?: "", code ?: "")
        signInWithPhoneAuthCredential(credential)
    }

    private fun resendVerificationCode(
        completeMobile: String,
        token: PhoneAuthProvider.ForceResendingToken?
    ) {
        setProgressDialogShow()
        // Passing the token makes Firebase resend the code to the same number and reuse the
        // callbacks from requestOtp.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            completeMobile, 60, TimeUnit.SECONDS, this, mCallbacks!!, token
        )
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                setProgressDialogHide()
                if (task.isSuccessful) {
                    Log.d("Tag", "signInWithCredential:success")
                    setSuccessResult()
                } else {
                    Log.w("Tag", "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) FirebaseUtils.showSnackbar("Invalid OTP", this@MobileVerificationActivity, R.color.error_color)
                }
            }
    }

    private fun setSuccessResult() {
        val intent = Intent()
        // The mobile number is put as a Long extra, so the caller has to read it as a long.
        intent.putExtra("mobile", mobileNumber)
        intent.putExtra("countryCode", selectedCountryCode)
        setResult(Activity.RESULT_OK, intent)
        // Clearing these after success means a later tap on resend does nothing.
        mVerificationId = ""
        mResendToken = null
        mCallbacks = null
        finish()
    }
}
