/*
 * Runs a two-stage password reset screen. The first stage checks an email and requests a reset; on
 * a successful response it hides the email section and shows a section for a token and a new
 * password. The second stage checks those and, on success, replaces the container's fragment with
 * the login screen. Both requests show the progress dialog, launch a coroutine on the main
 * dispatcher, await the service call, hide the dialog, and toast either the server message or the
 * exception text. Views are looked up by id on each use rather than held in fields, and passShown
 * tracks the password field's visibility toggle.
 */
package com.torbefen.loginsignup.fp

import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.loginsignup.login.LoginFragment
import com.torbefen.utils.AppConstants
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ForgetPasswordFragment : BaseFragment() {
    /**
     * Tracks whether the password field is showing plain text. It starts false, so the first tap
     * on the trailing icon switches to visible text.
     */
    var passShown = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_forgetpass, container, false)
    }

    /**
     * setVectorIcon and initView both call requireView(), which only succeeds once onCreateView
     * has returned the inflated layout, so they run here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVectorIcon()
        initView(view)
    }

    private fun initView(view: View) {
        requireView().findViewById<Button>(R.id.btn_fp).setOnClickListener(View.OnClickListener {
            // validation
            val edtEmail =requireView().findViewById<EditText>(R.id.edt_email)
            // An empty email and a malformed email get the same error message, and the reset
            // request is sent only when both checks pass.
            if (TextUtils.isEmpty(edtEmail.text.toString())) {
                edtEmail.error =   this.getString(R.string.error_email_validation)
            } else {
                if (!UtilFunctions.isValid(edtEmail.text.toString())) {
                    edtEmail.error =   this.getString(R.string.error_email_validation)
                } else {
                    callForgetPass(edtEmail.text.toString())
                }
            }
        })
        requireView().findViewById<Button>(R.id.btn_fp_change).setOnClickListener(View.OnClickListener {
            val edtToken =requireView().findViewById<EditText>(R.id.edt_token)
            // The token is trimmed, so a whitespace-only entry counts as empty, and the early
            // return skips the password checks entirely.
            val token: String = edtToken.text.toString().trim()
            if (TextUtils.isEmpty(token)) {
                edtToken.error =   this.getString(R.string.error_token)
                return@OnClickListener
            }
            val edtPassword =requireView().findViewById<EditText>(R.id.edt_password)
            val password: String = edtPassword.text.toString().trim()
            // The password is sent only if it is non-empty, at least 8 characters after trimming,
            // and accepted by UtilFunctions.isValidPassword. For example, "abc" fails the length
            // check and falls through to the error below. Leading and trailing spaces are dropped
            // before sending.
            if (!TextUtils.isEmpty(password)) {
                if (password.length >= 8) {
                    if (UtilFunctions.isValidPassword(password)) {
                        callChangePassWithToken(token, password)
                        return@OnClickListener
                    }
                }
            }
            edtPassword.error =   this.getString(R.string.error_password_validation)
        })

        // Tapping the trailing icon toggles password visibility
        requireView().findViewById<EditText>(R.id.edt_password).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // A tap counts as hitting the trailing icon when its X in the field is at or past
                // the width minus the right padding. For example, width 1000 and padding 120
                // accept x >= 880.
                if (event.x >= (requireView().findViewById<EditText>(R.id.edt_password).getWidth() - (requireView().findViewById<EditText>(R.id.edt_password).getTotalPaddingRight()))) {
                    // Hiding restores PasswordTransformationMethod with the show drawable, and
                    // showing applies HideReturnsTransformationMethod with the hide drawable. The
                    // left ic_password icon is set again in both branches because
                    // setCompoundDrawablesWithIntrinsicBounds replaces all four drawables.
                    if (passShown) {
                        requireView().findViewById<EditText>(R.id.edt_password).setTransformationMethod(
                            PasswordTransformationMethod.getInstance())
                        passShown = false

                        requireView().findViewById<EditText>(R.id.edt_password)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_password,
                                0,
                                R.drawable.drawable_password_show,
                                0
                            )

                    } else {
                        requireView().findViewById<EditText>(R.id.edt_password).setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance())
                        passShown = true
                        requireView().findViewById<EditText>(R.id.edt_password)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_password,
                                0,
                                R.drawable.drawable_password_hide,
                                0
                            )
                    }
                    // Returning true consumes the up event only for taps on the icon. All other
                    // events return false, so normal focus and cursor handling still run.
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * When context is null, each let yields null, and the matching compound drawable or image is
     * cleared instead of set.
     */
    private fun setVectorIcon() {
        requireView().findViewById<ImageView>(R.id.img_fcmain).setImageDrawable(
            context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.fp_main
                )
            }
        )
        requireView().findViewById<EditText>(R.id.edt_email).setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_email
                )
            },
            null,
            null,
            null
        )
        // The token field reuses the email icon as its left drawable.
        requireView().findViewById<EditText>(R.id.edt_token).setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_email
                )
            },
            null,
            null,
            null
        )
        // The right drawable starts as ic_password_show. After the first toggle it is replaced by
        // drawable_password_show or drawable_password_hide.
        requireView().findViewById<EditText>(R.id.edt_password).setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password
                )
            },
            null,
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password_show
                )
            },
            null
        )
    }

    private fun callForgetPass(emailId: String) {
        setProgressDialogShow()
        val forgetPassRequestModel = FPRequestModel(emailId)
        val apiService = ApiHandler.getApiService()


        // The coroutine runs on the main dispatcher, so the view and toast updates after await
        // happen on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val listCall = apiService.forgetPass(forgetPassRequestModel)
            try {
                // await suspends until the call completes. A failure thrown here goes to the outer
                // catch, which hides the dialog and toasts the localized message, or toString()
                // when that message is null.
                val response = listCall.await()
                // Exceptions from the view updates below are caught here and never reach the outer
                // handler, so the error toast only reports failures of the call itself.
                try {
                    setProgressDialogHide()
                    // Only a true status switches the visible section, while the server message is
                    // toasted whether or not the request succeeded.
                    if (response.status) {
                        requireView().findViewById<LinearLayout>(R.id.ll_forgetpasschange).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_forgetpass).visibility = View.GONE
                    }
                    Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                        .show()
                } catch (e: Throwable) {

                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun callChangePassWithToken(token: String, password: String) {
        setProgressDialogShow()
        val fpChangeRequestModel = FPChangeRequestModel(token, password)
        val apiService = ApiHandler.getApiService()


        GlobalScope.launch(Dispatchers.Main) {
            // Mirrors callForgetPass: the same dialog handling and the same two-level error
            // handling, but it sends the token and new password instead.
            val listCall = apiService.changePassWithToken(fpChangeRequestModel)
            try {
                val response = listCall.await()
                try {
                    setProgressDialogHide()
                    // The message is toasted before navigation, so it still appears after a
                    // successful status replaces this screen.
                    Toast.makeText(activity, response.message, Toast.LENGTH_SHORT)
                        .show()
                    if (response.status) {
                        // On success, a new LoginFragment replaces the content of the fl_login
                        // container.
                        fragmentTransaction(
                            R.id.fl_login,
                            AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                            LoginFragment(),
                            false,
                            null
                        )
                    }
                } catch (e: Throwable) {
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show() }
            }
        }
    }


}
