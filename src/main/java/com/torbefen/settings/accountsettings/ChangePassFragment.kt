/*
 * Shows a form for changing the account password with old, new and confirmation fields, and sends
 * the old and new passwords to the server. Once the layout is inflated, onViewCreated sets the
 * start icons and then wires the listeners in initView. Tapping the trailing icon of a field
 * reveals or masks it, and the three Boolean flags keep track of that state. Text watchers show a
 * mismatch error while the user types. The button calls changePassAPI, which runs the request in a
 * coroutine kept in changePassJob so onDestroyView can cancel it.
 */
package com.torbefen.settings.accountsettings

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.settings.about.ChangePassModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.android.synthetic.main.fragment_changepassword.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChangePassFragment : BaseFragment() {

    /**
     * Each flag is true while its field shows plain text. The touch listeners read the flag to
     * choose the next state and then flip it.
     */
    var oldPassShown: Boolean = false
    var newPassShown: Boolean = false
    var confirmPassShown: Boolean = false

    /**
     * Replaced on every submit, so only the most recent request can be cancelled from
     * onDestroyView.
     */
    private var changePassJob: Job? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Nothing is bound here; the synthetic view references are first used in onViewCreated,
        // after inflation.
        return inflater.inflate(R.layout.fragment_changepassword, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Icons are set before the listeners, so every field starts masked with the show icon,
        // matching the false flags.
        setVectorIcon()
        initView(view)
    }

    override fun onDestroyView() {
        // An active job means its result has not been handled yet and the progress dialog is still
        // up. Cancelling it makes the coroutine's catch rethrow instead of hiding the dialog, so
        // the dialog is hidden here.
        if (changePassJob?.isActive == true) {
            changePassJob?.cancel()
            setProgressDialogHide()
        }
        super.onDestroyView()
    }

    private fun setVectorIcon() {
        // If the fragment has no context, context?.let yields null, and a null drawable leaves
        // that side of the field without an icon.
        edt_old_password.setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password
                )
            }, null,
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password_show
                )
            }, null
        )

        edt_new_password.setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password
                )
            }, null,
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password_show
                )
            }, null
        )

        edt_confirm_password.setCompoundDrawablesWithIntrinsicBounds(
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password
                )
            }, null,
            context?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.ic_password_show
                )
            }, null
        )

    }

    private fun initView(view: View) {
        btn_changepass.setOnClickListener {
            changePassAPI()
        }

        // A tap on the right-hand drawable toggles the password visibility
        edt_old_password.setOnTouchListener(OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Taps count only on the trailing icon strip: with width 1000 and
                // totalPaddingRight 120, only x ≥ 880 toggles.
                if (event.x >= (edt_old_password.width - edt_old_password.totalPaddingRight)) {
                    // Masked text becomes plain through HideReturnsTransformationMethod, and plain
                    // text is masked again through PasswordTransformationMethod. The trailing icon
                    // is swapped to match the new state.
                    if (oldPassShown) {
                        edt_old_password.transformationMethod = PasswordTransformationMethod.getInstance()
                        oldPassShown = false
                        edt_old_password.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_password,
                            0,
                            R.drawable.drawable_password_show,
                            0
                        )
                    } else {
                        edt_old_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        oldPassShown = true
                        edt_old_password.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_password,
                            0,
                            R.drawable.drawable_password_hide,
                            0
                        )
                    }
                    // Consuming the release on the icon keeps the EditText from handling it as an
                    // ordinary tap. Every other event returns false, so normal focus and cursor
                    // handling still run.
                    return@OnTouchListener true
                }
            }
            false
        })

        edt_new_password.setOnTouchListener(OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // This uses the same hit test as the old-password field: only a release inside the
                // trailing padding strip toggles.
                if (event.x >= (edt_new_password.width - edt_new_password.totalPaddingRight)) {
                    if (newPassShown) {
                        edt_new_password.transformationMethod = PasswordTransformationMethod.getInstance()
                        newPassShown = false
                        edt_new_password.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_password,
                            0,
                            R.drawable.drawable_password_show,
                            0
                        )
                    } else {
                        edt_new_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        newPassShown = true
                        edt_new_password.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_password,
                            0,
                            R.drawable.drawable_password_hide,
                            0
                        )
                    }
                    return@OnTouchListener true
                }
            }
            false
        })

        edt_confirm_password.setOnTouchListener(OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.x >= (edt_confirm_password.width - edt_confirm_password.totalPaddingRight)) {
                    // Here only the flag and the transformation change; the confirmation field's
                    // icon is left as it is.
                    if (confirmPassShown) {
                        edt_confirm_password.transformationMethod = PasswordTransformationMethod.getInstance()
                        confirmPassShown = false
                    } else {
                        edt_confirm_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        confirmPassShown = true
                    }
                    return@OnTouchListener true
                }
            }
            false
        })

        edt_confirm_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charSeq: Editable?) {


                // Both values are trimmed, so "abc " and "abc" count as equal and the error is
                // hidden.
                var conPass = edt_confirm_password.text.toString().trim()
                var newPass = edt_new_password.text.toString().trim()

                // This runs on every edit, so a partly typed confirmation such as "ab" against
                // "abc" shows the error until it matches.
                if (conPass != newPass) {
                    tv_error_passmatch.visibility = View.VISIBLE
                } else {
                    tv_error_passmatch.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        edt_new_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charSeq: Editable?) {

                // The comparison only happens once the confirmation has text. Typing the new
                // password first therefore keeps the error hidden.
                if (!TextUtils.isEmpty(edt_confirm_password.text)) {
                    var conPass = edt_confirm_password.text.toString().trim()
                    var newPass = edt_new_password.text.toString().trim()

                    if (conPass != newPass) {
                        tv_error_passmatch.visibility = View.VISIBLE
                    } else {
                        tv_error_passmatch.visibility = View.GONE
                    }
                }
            }

            override fun beforeTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(charSeq: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }

    /**
     * Sends the trimmed old and new passwords; an empty or mismatched confirmation stops the request.
     */
    private fun changePassAPI() {
        // Values are trimmed the same way as in the watchers, so the check below agrees with what
        // the user saw. The old password is sent without any check, even if empty.
        var oldPassword = edt_old_password.text.toString().trim()
        var newPassword = edt_new_password.text.toString().trim()
        var confirmPassword = edt_confirm_password.text.toString().trim()
        // An empty or mismatched confirmation shows the error and returns before the dialog or
        // request starts.
        if (TextUtils.isEmpty(confirmPassword) || confirmPassword != newPassword) {
            tv_error_passmatch.visibility = View.VISIBLE
            return
        }

        // The dialog is shown only after validation passes. Each non-cancelled path in the
        // coroutine hides it again.
        setProgressDialogShow()

        var changePasswordRequestModel = ChangePassModel(oldPassword, newPassword)
        val api = ApiHandler.getApiService()
        // The coroutine runs on the Main dispatcher, so the toasts, view updates and popBackStack
        // after await run on the UI thread. GlobalScope is not tied to the fragment, so the Job is
        // stored for cancellation.
        changePassJob = GlobalScope.launch(Dispatchers.Main) {
            // The auth token is read from shared preferences at the moment the request is made.
            val request = api.changePass(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                changePasswordRequestModel
            )
            try {
                var result = request.await()

                setProgressDialogHide()
                // A null result gets the generic toast. A non-null result always toasts the
                // server's message, and only code 200 pops the back stack.
                if (result != null) {
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
                    if (result.code == 200) {
                        fragmentManager?.popBackStack()
                    }
                } else (Toast.makeText(
                    activity,
                    "Cannot change the password right now,please try again after sometime",
                    Toast.LENGTH_LONG
                ).show())
            } catch (e: CancellationException) {
                // The catch-all below would otherwise swallow cancellation, showing the failure
                // toast and hiding the dialog after onDestroyView.
                throw e
            } catch (e: Throwable) {
                // Any other exception hides the dialog and shows the generic message. The screen
                // stays open so the user can retry.
                setProgressDialogHide()
                Toast.makeText(
                    activity,
                    "Cannot change the password right now,please try again after sometime",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
