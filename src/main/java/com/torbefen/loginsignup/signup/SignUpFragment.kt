/*
 * Runs the sign-up screen. It checks the name, email and password fields, then chains two dialogs
 * before calling the register API. The sign-up button validates the fields and opens
 * UserTypeDialogFragment with this fragment as target. That dialog's callback opens an access-code
 * dialog, whose buttons call signUpUser with either the typed code or an empty string. A 200 reply
 * opens VerifyAccountDialogFragment, and its callback pops the back stack. The password field
 * keeps its visibility in passShown, and the terms text carries two clickable spans that open
 * WebviewFragment.
 */
package com.torbefen.loginsignup.signup

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources.getDrawable
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.settings.accountsettings.WebviewFragment
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Implements both dialog listener interfaces so the two dialog fragments can call back into this
 * fragment, which they reach as their target fragment.
 */
class SignUpFragment : BaseFragment() , VerifyAccountDialogFragment.DialogListener ,
    UserTypeDialogFragment.DialogListener{

    /**
     * True while the password shows as plain text. It starts false to match the hide icon set by
     * setVectorIcon, and only the password touch listener flips it.
     */
    var passShown = false
    /**
     * Sets the logo, the start icon of each of the four fields and the end icon of the password
     * field. Each drawable is null when the fragment has no context.
     */
    private fun setVectorIcon() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_logo).setImageDrawable(
            context?.let { ContextCompat.getDrawable(it, R.drawable.logo) }
        )
        requireView().findViewById<EditText>(R.id.edt_firstname).setCompoundDrawablesWithIntrinsicBounds(
            context?.let { getDrawable(it,R.drawable.ic_name) }, null, null, null
        )
        requireView().findViewById<EditText>(R.id.edt_lastname).setCompoundDrawablesWithIntrinsicBounds(
            context?.let { getDrawable(it,R.drawable.ic_name) }, null, null, null
        )
        requireView().findViewById<EditText>(R.id.edt_email).setCompoundDrawablesWithIntrinsicBounds(
            context?.let { getDrawable(it,R.drawable.ic_email) }, null, null, null
        )
        requireView().findViewById<EditText>(R.id.edt_password).setCompoundDrawablesWithIntrinsicBounds(
            context?.let { getDrawable(it, R.drawable.ic_password) }, null, context?.let {
                getDrawable(it,R.drawable.drawable_password_hide)
            }, null
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signup, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setVectorIcon runs before initView. Both reach views through requireView, which works
        // once onCreateView has returned the inflated layout.
        setVectorIcon()
        initView()
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.btn_signup).setOnClickListener {
            // Only a fully valid form moves on. The dialog gets this fragment as target so that it
            // can call onFinishUserSelectDialog.
            if (validateFields()) {
                val fragment= UserTypeDialogFragment()
                fragment.setTargetFragment(this, 0);
                fragment. show(requireActivity().supportFragmentManager, "UserType")
            }
        }
        // LinkMovementMethod is what lets the ClickableSpans react to taps. Without it the colored
        // text shows but clicks do nothing.
        requireView().findViewById<TextView>(R.id.tv_signuptnc).movementMethod = LinkMovementMethod.getInstance()
        val spanText = SpannableString(getString(R.string.signup_tnc))
        // One bundle is shared by both spans. Each click writes its own URL under the same key
        // just before the transaction.
        val b= Bundle()
        // The span over characters 46 to 58 adds a WebviewFragment to dashboard_fragment_container
        // with AppConstants.termsLink as its URL.
        val privacyLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                b.putString("URL", AppConstants.termsLink)
                fragmentTransaction(
                    R.id.dashboard_fragment_container,
                    AppConstants.FragmentTransType.ADD_FRAGMENT, WebviewFragment(),
                    true,b)
            }
        }
        // The span from character 63 to the end of the text does the same with
        // AppConstants.privacyLink.
        val signUpLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                b.putString("URL", AppConstants.privacyLink)
                fragmentTransaction(
                    R.id.dashboard_fragment_container,
                    AppConstants.FragmentTransType.ADD_FRAGMENT, WebviewFragment(),
                    true,b)
            }
        }
        // Fixed character ranges of the two links inside the signup_tnc text
        spanText.setSpan(privacyLink, 46, 58, 0)
        spanText.setSpan(signUpLink, 63, spanText.length, 0)
        // Two separate color span objects are needed, because setting one span instance again on a
        // Spannable moves it rather than adding a second range.
        val termsTextColorSpan = (ForegroundColorSpan(resources.getColor(R.color.color_button_active)))
        val policyTextColorSpan = (ForegroundColorSpan(resources.getColor(R.color.color_button_active)))
        spanText.setSpan(termsTextColorSpan, 46, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(policyTextColorSpan, 63, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tv_signuptnc).setText(spanText, TextView.BufferType.SPANNABLE)

        requireView().findViewById<EditText>(R.id.edt_email).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
            }

            // Rechecks the email after every edit with the same two tests and messages as
            // validateFields. Empty text gets error_email, text failing UtilFunctions.isValid gets
            // error_email_validation, and valid text clears the error.
            override fun afterTextChanged(editable: Editable?) {
                if (TextUtils.isEmpty(editable)) {
                    requireView().findViewById<EditText>(R.id.edt_email).error = resources.getString(R.string.error_email)
                } else {
                    if (!UtilFunctions.isValid(editable.toString())) {
                        requireView().findViewById<EditText>(R.id.edt_email).error = resources.getString(R.string.error_email_validation)
                    } else {
                        requireView().findViewById<EditText>(R.id.edt_email).error = null
                    }
                }
            }
        })
        // A tap on the right-hand drawable toggles password visibility
        requireView().findViewById<EditText>(R.id.edt_password).setOnTouchListener { _ , event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // The tap counts as a hit on the eye icon when its x is within totalPaddingRight
                // of the field's width. For example, width = 1000 and totalPaddingRight = 120
                // accept taps at x ≥ 880.
                if (event.x >= requireView().findViewById<EditText>(R.id.edt_password).width - requireView().findViewById<EditText>(R.id.edt_password).totalPaddingRight) {
                    // passShown picks the direction. Shown switches to masked text with the hide
                    // icon, and hidden switches to plain text with the show icon, so the icon
                    // always matches the state.
                    if (passShown) {
                        requireView().findViewById<EditText>(R.id.edt_password).transformationMethod = PasswordTransformationMethod.getInstance()
                        passShown = false
                        requireView().findViewById<EditText>(R.id.edt_password).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0,R.drawable.drawable_password_hide, 0)

                    } else {
                        requireView().findViewById<EditText>(R.id.edt_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                        passShown = true
                        requireView().findViewById<EditText>(R.id.edt_password).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0,R.drawable.drawable_password_show, 0)
                    }
                    // Returning true consumes the tap on the icon. Every other event returns false
                    // and reaches the EditText as usual.
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    override fun onFinishEditDialog() {
        // Called back by VerifyAccountDialogFragment. Popping the back stack leaves the sign-up
        // screen, and nothing happens when fragmentManager is null.
        fragmentManager?.popBackStack()
    }

    override fun onFinishUserSelectDialog() {
        // Called back by UserTypeDialogFragment once a user type is chosen, which moves the flow
        // on to the access-code step.
        openAccessCodeDialog()
    }

    private fun openAccessCodeDialog() {
        val alertDialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.CustomDialog
            )
        )
        alertDialogBuilder.setView(R.layout.dialog_enter_access_code)
        val alertDialog = alertDialogBuilder.create()
        // requestWindowFeature has to run before the dialog is shown, because the window's
        // features are fixed once its content is installed.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // lp copies the window's attributes before show() but is assigned only after it, so the
        // full-screen width and height replace whatever the shown window holds.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        alertDialog.show()
        alertDialog.window?.attributes = lp
        val adminEmailId = getString(R.string.email_admin_edaptapp)
        // Wraps the admin email address inside the resource text in a font tag so that
        // Html.fromHtml colors only that part. If the resource lacks that exact text, it shows
        // unchanged.
        val updatedAdminEmailId = adminEmailId.replace(
            "admin@portal.example",
            "<font color='#fe6007'>admin@portal.example</font>"
        )
        // FROM_HTML_MODE_LEGACY requires API 24, so older devices use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.findViewById<TextView>(R.id.tv_email_admin)!!.text = Html.fromHtml(
                updatedAdminEmailId,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            alertDialog.findViewById<TextView>(R.id.tv_email_admin)!!.text =
                Html.fromHtml(updatedAdminEmailId)
        }
        // These findViewById calls return views only because show() has already installed the
        // dialog's content; before show() they would give null and the !! would throw.
        alertDialog.findViewById<AppCompatImageView>(R.id.iv_back)!!
            .setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it, com.torbefen.R.drawable.ic_arrow_back
                    )
                })
        alertDialog.findViewById<AppCompatImageView>(R.id.iv_key)!!
            .setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it, com.torbefen.R.drawable.ic_lock
                    )
                })
        alertDialog.findViewById<AppCompatImageView>(R.id.iv_back)!!
            .setOnClickListener { alertDialog.dismiss() }
        // Skipping the code still signs up, sending an empty access code.
        alertDialog.findViewById<Button>(R.id.bt_without)!!.setOnClickListener{
            signUpUser("")
            alertDialog.dismiss()
        }
        alertDialog.findViewById<Button>(R.id.btn_ok)!!.setOnClickListener {

            val edtAccessCode =
                alertDialog.findViewById<EditText>(R.id.edt_access_code)!!.text.toString()
            // An empty code only sets an error and keeps the dialog open. Any non-empty text,
            // spaces included, is sent untrimmed.
            if (edtAccessCode.isEmpty())
            {
                alertDialog.findViewById<EditText>(R.id.edt_access_code)!!.error = resources.getString(R.string.please_enter_access_code)

            }
            else {
                signUpUser(alertDialog.findViewById<EditText>(R.id.edt_access_code)!!.text.toString())
                alertDialog.dismiss()
            }

        }
    }

    /**
     * Sends the trimmed field values. The email fills both email and username, and accessCode
     * fills two fields of the request.
     */
    private fun signUpUser(accessCode: String) {
        // The progress dialog shows here, and each of the four outcomes below hides it again.
        setProgressDialogShow()
        val firstName: String = requireView().findViewById<EditText>(R.id.edt_firstname).text.toString().trim()
        val lastName: String = requireView().findViewById<EditText>(R.id.edt_lastname).text.toString().trim()
        val email: String = requireView().findViewById<EditText>(R.id.edt_email).text.toString().trim()
        val username: String = requireView().findViewById<EditText>(R.id.edt_email).text.toString().trim()
        val password: String = requireView().findViewById<EditText>(R.id.edt_password).text.toString().trim()
        // The user type is read from shared preferences under AppConstants.USERTYPE rather than
        // passed in by the dialog, and it may be null.
        val userType: String? = SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE)
        val signUpUserReqModel = SignUpReqModel(
            firstName, lastName, email , username,password, "knowhassles",
            null,null,userType,null,"",accessCode,accessCode)

        val apiService = ApiHandler.getApiService()
        // Dispatchers.Main keeps the toasts, views and dialog calls on the UI thread, while await
        // suspends the coroutine instead of blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = apiService.register(signUpUserReqModel).await()
                setProgressDialogHide()
                // The reply's own code field decides the outcome. Only 200 opens the verify
                // dialog, and any other code shows the reply's message as a toast.
                if (response.code == 200){
                    val bundle = Bundle()
                    // The verify dialog gets the email field's current text as its
                    // AppConstants.EMAIL argument and gets this fragment as target for
                    // onFinishEditDialog.
                    bundle.putString(AppConstants.EMAIL, requireView().findViewById<EditText>(R.id.edt_email).text.toString())
                    val verifyAccountDialogFragment = VerifyAccountDialogFragment()
                    verifyAccountDialogFragment.arguments = bundle
                    verifyAccountDialogFragment.setTargetFragment(this@SignUpFragment, 0)
                    verifyAccountDialogFragment.show(requireActivity().supportFragmentManager, "add_verify_account_dialog")
                }
                else
                {
                    Toast.makeText(
                        requireContext(),
                        response.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            catch (e: HttpException) {
                setProgressDialogHide()
                // e.message() gives the HTTP status message of the failed call. The toast is
                // skipped when the fragment has no context.
                context?.let { Toast.makeText(it, e.message(), Toast.LENGTH_LONG).show() }
            }
            catch (e: Throwable) {
                setProgressDialogHide()
                // Any other failure shows its localized message, falling back to toString() when
                // that is null.
                context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show() }
            }
        }
    }
    /**
     * Checks the fields in order: first name, last name, email empty, email format, password
     * empty, then password rule. It stops at the first failure, sets that field's error and
     * returns false, so at most one new error appears per press.
     */
    private fun validateFields(): Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_firstname).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_firstname).error = getString(R.string.error_firstname)
            return false
        } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_lastname).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_lastname).error = getString(R.string.error_lastname)
            return false
        } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_email).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_email).error = getString(R.string.error_email)
            return false
        } else if (!UtilFunctions.isValid(requireView().findViewById<EditText>(R.id.edt_email).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_email).error = getString(R.string.error_email_validation)
            return false
        } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_password).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_password).error = getString(R.string.error_password)
            return false
        } else if (requireView().findViewById<EditText>(R.id.edt_password).text.trim().toString().length < 8 || !UtilFunctions.isValidPassword(requireView().findViewById<EditText>(R.id.edt_password).text.trim().toString())) {
            requireView().findViewById<EditText>(R.id.edt_password).error = getString(R.string.error_password_validation)
            return false
        }
        return true
    }

}
