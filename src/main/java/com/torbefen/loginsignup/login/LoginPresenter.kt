/*
 * Runs the network calls of the login screen: a check for whether a user exists, and the register
 * call used for Google and Facebook sign-in. Each call runs on a Main-dispatcher coroutine, awaits
 * the API reply and reports the result to the LoginView. One progress dialog is shared by all
 * three calls: each call shows it first and hides it once the await returns or throws. The exists
 * check reports code 200 to doesUserExistsResponse and any other code to
 * doesUserExistResponseFailed. Register calls send every outcome to the matching Google or
 * Facebook callback.
 */
package com.torbefen.loginsignup.login

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import com.torbefen.R
import com.torbefen.loginsignup.signup.SignUpReqModel
import com.torbefen.utils.retrofit.ApiHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginPresenter(var mLoginView: LoginView) {
        /**
         * The one progress dialog tracked for all calls; it is set to null only after a showing
         * dialog is dismissed.
         */
        private var dialog: AppCompatDialog? = null

        fun checkIfUserExists(context: Context?, email : String?) {
                setProgressDialogShow(context)
                // Callers pass either an email or another account identifier here; the value must
                // be non-null for the !! to pass.
                val userNameModel = UserNameModel(email!!)
                val apiInterface = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                        try {
                                val resp =
                                        apiInterface.checkIfUserExists(userNameModel)
                                                .await()
                                // Hidden before the reply is inspected, so the dialog closes
                                // whatever code comes back.
                                setProgressDialogHide()
                                // A null reply skips both view callbacks, so the view gets no
                                // report.
                                if(resp!=null)
                                        if (resp.code== 200) {
                                                mLoginView.doesUserExistsResponse(resp.data)
                                        } else {
                                                // Any code other than 200 lands here, and the code
                                                // itself is passed along.
                                                mLoginView.doesUserExistResponseFailed(resp.code)
                                        }
                        } catch (e: HttpException) {
                                Log.d("droidTest","e 1 :: "+e.stackTrace)
                                setProgressDialogHide()
                                // Errors here only show a toast; neither view callback runs.
                                context?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_LONG).show() }
                        } catch (e: Throwable) {
                                Log.d("droidTest","e 1 :: "+e.stackTrace)
                                setProgressDialogHide()
                                context?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_LONG).show() }
                        }

                }
        }

        /**
         * The reply's Data goes to onGoogleLoginSuccess only on code 200; every other outcome goes
         * to onGoogleLoginFailed.
         */
        fun callGoogleRegisterApi(context: Context?, signUpReqModel: SignUpReqModel) {
                setProgressDialogShow(context)
                val apiInterface = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                        try {
                                val resp =
                                        apiInterface.register(signUpReqModel).await()
                                setProgressDialogHide()
                                if (resp.code== 200) {
                                        mLoginView.onGoogleLoginSuccess(resp.data)
                                } else {
                                        mLoginView.onGoogleLoginFailed(resp.code, resp.message)
                                }
                        } catch (e: HttpException) {
                                Log.d("droidTest","e 1 :: "+e.message())
                                setProgressDialogHide()
                                // HTTP errors send their own status code and message to the same
                                // failure callback used for non-200 replies.
                                mLoginView.onGoogleLoginFailed(e.code(), e.message())
                        } catch (e: Throwable) {
                                Log.d("droidTest","e 1 :: "+e.message)
                                setProgressDialogHide()
                                // -1 marks a failure that has no HTTP status, such as a network
                                // error, and the message falls back to an empty string.
                                mLoginView.onGoogleLoginFailed(-1, e.message ?: "")
                        }

                }
        }

        /**
         * Follows the same flow as the Google call and differs only in which view callbacks
         * receive the outcome.
         */
        fun callFacebookRegisterApi(context: Context?, signUpReqModel: SignUpReqModel) {
                setProgressDialogShow(context)
                val apiInterface = ApiHandler.getApiService()
                GlobalScope.launch(Dispatchers.Main) {
                        try {
                                val resp =
                                        apiInterface.register(signUpReqModel).await()
                                setProgressDialogHide()
                                if (resp.code== 200) {
                                        mLoginView.onFacebookLoginSuccess(resp.data)
                                } else {
                                        mLoginView.onFacebookLoginFailed(resp.code, resp.message)
                                }
                        } catch (e: HttpException) {
                                Log.d("droidTest","e 1 :: "+e.message())
                                setProgressDialogHide()
                                mLoginView.onFacebookLoginFailed(e.code(), e.message())
                        } catch (e: Throwable) {
                                Log.d("droidTest","e 1 :: "+e.message)
                                setProgressDialogHide()
                                mLoginView.onFacebookLoginFailed(-1, e.message ?: "")
                        }

                }
        }

        fun setProgressDialogShow(context: Context?) {
                // Any earlier dialog is hidden first, so a second call never leaves an untracked
                // dialog on screen.
                setProgressDialogHide()
                dialog = AppCompatDialog(context)
                dialog?.window?.setBackgroundDrawable(
                        ColorDrawable(Color.TRANSPARENT)
                )
                dialog?.setContentView(R.layout.dialoag_progress)
                // The dialog can't be closed by the back key, so only setProgressDialogHide
                // removes it.
                dialog?.setCancelable(false)
                dialog?.show()
        }

        fun setProgressDialogHide() {
                // Only a dialog that is showing gets dismissed and cleared; one that was created
                // but not shown keeps its reference.
                if (dialog != null && dialog!!.isShowing) {
                        dialog?.dismiss()
                        dialog = null
                }
        }

}
