package com.torbefen.loginsignup.login

import android.content.Intent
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
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.torbefen.App
import com.torbefen.R
import com.torbefen.activities.HomeActivity
import com.torbefen.base.BaseFragment
import com.torbefen.fcm.FCMTokenUpdate
import com.torbefen.fcm.TokenUpdatePresenter
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.loginsignup.fp.ForgetPasswordFragment
import com.torbefen.loginsignup.signup.SignUpFragment
import com.torbefen.loginsignup.signup.SignUpReqModel
import com.torbefen.loginsignup.signup.UserTypeDialogFragment
import com.torbefen.onboarding.OnboardingActivity
import com.torbefen.settings.accountsettings.WebviewFragment
import com.torbefen.utils.AppConstants
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.retrofit.ApiHandler
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class LoginFragment : BaseFragment(),LoginView,FCMTokenUpdate, UserTypeDialogFragment.DialogListener {

    val TAG = LoginFragment::class.java.name
    //LateInit variable
    lateinit var mLoginPresenter: LoginPresenter
    lateinit var mGoogleSignInClient: GoogleSignInClient
    val RC_GOOGLE_SIGNIN = 2020
    var mGoogleAcoount:GoogleSignInAccount?= null
    var mFacebookLoginInfo:JSONObject? = null
    var callbackManager: CallbackManager = CallbackManager.Factory.create()
    var passShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initGoogleOptions()
        FacebookSdk.sdkInitialize(App.applicationContext())
        mLoginPresenter = LoginPresenter(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initSocialLogin()
    }

    //Initialize Google signin options
    private fun initGoogleOptions(){
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_login_server_client_key))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(),gso)
    }


    private fun initView(view: View) {

        requireView().findViewById<Button>(R.id.btn_login_google)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it, R.drawable.ic_google_login)
                }, null, null, null
            )
        requireView().findViewById<Button>(R.id.btn_login_facebook)
            .setCompoundDrawablesWithIntrinsicBounds(
                context?.let {
                    AppCompatResources.getDrawable(
                        it, R.drawable.ic_fb_login)
                }, null, null, null
            )

        requireView().findViewById<ImageView>(R.id.iv_logo)
            .setImageDrawable(context?.let { ContextCompat.getDrawable(it,R.drawable.logo) })

        //Set Login Button
        requireView().findViewById<Button>(R.id.btn_login)?.setOnClickListener {
                callLoginApi()
        }

        requireView().findViewById<EditText>(R.id.edt_username)
            ?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email,0,
            0,0)
        requireView().findViewById<EditText>(R.id.edt_password)
            ?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password,0,
                R.drawable.drawable_password_hide,0)

        requireView().findViewById<TextView>(R.id.tv_forgetpass).setOnClickListener {
            fragmentTransaction(R.id.frameLayout_container, AppConstants.FragmentTransType.REPLACE_FRAGMENT,ForgetPasswordFragment(),true,null)
        }

        requireView().findViewById<TextView>(R.id.tv_register).setOnClickListener {
            fragmentTransaction(R.id.frameLayout_container, AppConstants.FragmentTransType.REPLACE_FRAGMENT,SignUpFragment(),true,null)

            //Firebase Event
            val mBundle = Bundle()
            mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
            FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.registerBtn, mBundle)
        }

        requireView().findViewById<TextView>(R.id.tv_guest).setOnClickListener {
            //Firebase Event
            val mBundle = Bundle()
            mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
            FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.continueAsGuest, mBundle)

            SharedPrefsUtils.setBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER,true)
            SharedPrefsUtils.setStringPreference(AppConstants.USERTYPE,AppConstants.USERTYPE_STUDENT)
            startActivity(Intent(activity, HomeActivity::class.java))
        }


        //Underline register text
        val mSpanableString_REGISTER: SpannableString = SpannableString(resources.getString(R.string.new_user_register))
        mSpanableString_REGISTER.setSpan(UnderlineSpan(), 10, resources.getString(R.string.new_user_register).length, 0)
        requireView().findViewById<TextView>(R.id.tv_register).text = mSpanableString_REGISTER

        //Underline guest text
        val mSpanableString_GUEST: SpannableString = SpannableString(resources.getString(R.string.continue_as_a_guest))
        mSpanableString_GUEST.setSpan(UnderlineSpan(), 0, resources.getString(R.string.continue_as_a_guest).length, 0)
        requireView().findViewById<TextView>(R.id.tv_guest).text = mSpanableString_GUEST

        requireView().findViewById<EditText>(R.id.edt_password).setOnTouchListener { v, event ->
            if (event.action == 1) {
                val x = event.x
                val edt_password = requireView().findViewById<EditText>(R.id.edt_password)
                if (x >= edt_password.width - edt_password.totalPaddingRight) {
                    if (passShown) {
                        edt_password.transformationMethod = PasswordTransformationMethod.getInstance()
                        passShown = false
                        if (edt_password.length() > 0)
                            edt_password.setSelection(edt_password.length())
                        edt_password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.drawable_password_hide, 0)
                    } else {
                        edt_password.transformationMethod = null
                        passShown = true
                        if (edt_password.length() > 0)
                            edt_password.setSelection(edt_password.length())
                        edt_password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.drawable_password_show, 0)
                    }
                    return@setOnTouchListener true
                }
            }
            false
        }


        requireView().findViewById<EditText>(R.id.edt_username)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    val edt_username = view?.findViewById<EditText>(R.id.edt_username)
                    if (TextUtils.isEmpty(p0?.trim().toString())) {
                        edt_username?.error = resources.getString(R.string.error_email)
                    } else if (!UtilFunctions.isValid(p0.toString())) {
                        edt_username?.error = resources.getString(R.string.error_email_validation)
                    } else {
                        edt_username?.error = null
                    }
                }
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {

                }
                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {

                }
            })


        requireView().findViewById<TextView>(R.id.tv_signuptnc).movementMethod = LinkMovementMethod.getInstance()
        val spannableString = SpannableString(getString(R.string.signup_tnc))
        val mBundle = Bundle()
        val termsConditionClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                mBundle.putString("URL", AppConstants.termsLink)
                fragmentTransaction(R.id.frameLayout_container,AppConstants.FragmentTransType.ADD_FRAGMENT,WebviewFragment(),true,mBundle)

                //Firebase Event
                val mBundle = Bundle()
                mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
                FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.termsCondition, mBundle)
            }
        }

        val privacyPolicyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                mBundle.putString("URL", AppConstants.privacyLink)
                fragmentTransaction(R.id.frameLayout_container,AppConstants.FragmentTransType.ADD_FRAGMENT,WebviewFragment(),true,mBundle)

                //Firebase Event
                val mBundle = Bundle()
                mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
                FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.privacyPolicy, mBundle)
            }
        }
        spannableString.setSpan(
            termsConditionClick,
            46,
            58,
            0
        )
        spannableString.setSpan(
            privacyPolicyClick,
            63,
            spannableString.length,
            0
        )
        // pick colors from resources to highlight the link text
        val termsSpan = ForegroundColorSpan(resources.getColor(R.color.color_button_active))
        val privacyPolicySpan = ForegroundColorSpan(resources.getColor(R.color.color_button_active))

        spannableString.setSpan(termsSpan,46, 58,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacyPolicySpan,63, spannableString.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.tv_signuptnc)
            .setText(spannableString, TextView.BufferType.SPANNABLE)

        if(FirebaseUtils.needGuestUser){
            requireView().findViewById<TextView>(R.id.tv_guest)?.performClick()
            FirebaseUtils.needGuestUser = false
        }
    }

    private fun initSocialLogin(){
        requireView().findViewById<Button>(R.id.btn_login_google).setOnClickListener {
           startGoogleLogin()
        }

        requireView().findViewById<Button>(R.id.btn_login_facebook).setOnClickListener {
            setUpFacebookLoginButton()
        }
    }

    private fun setUpFacebookLoginButton() {

        val mBundle = Bundle()
        mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
        FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.FBLogin, mBundle)

        LoginManager.getInstance().logInWithReadPermissions(
            this, listOf("email", "public_profile")
        )

        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult?) {
                    if (loginResult != null) {
                        getUserInformation(loginResult.accessToken)
                    }
                }

                override fun onCancel() {

                }

                override fun onError(exception: FacebookException?) {
                    if (exception != null) {
                        Log.d("Facebook Login","Error : ${exception.message}")
                    }
                }


            })
    }

    private fun getUserInformation(accessToken: AccessToken) {
        val request =
            GraphRequest.newMeRequest(
                accessToken,
                object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(`object`: JSONObject?, response: GraphResponse?) {
                        Log.d("Facebook Login", "Response : $response")
                        Log.d("Facebook Login", "Object : $`object`")

                        if (`object` != null) {
                            `object`.put("accessToken",accessToken.token)
                            mFacebookLoginInfo = `object`
                            mGoogleAcoount = null
                            val id =
                                `object`.getString("id")
                            mLoginPresenter?.checkIfUserExists(context,id)
                        }
                    }

                })

        val parameters = Bundle()
        parameters.putString(
            "fields",
            "id, first_name, name, last_name, email,gender, birthday, location, picture"
        )
        request.parameters = parameters
        request.executeAsync()
    }

    private fun startGoogleLogin(){

        //Firebase Event
        val mBundle = Bundle()
        mBundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.login)
        FirebaseUtils.addFirebaseEvent(activity, AppConstants.FirEventName.googleLogin, mBundle)

        var signInIntent = mGoogleSignInClient?.signInIntent
        startActivityForResult(signInIntent,RC_GOOGLE_SIGNIN)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_GOOGLE_SIGNIN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleTask(task)
        }
    }

    private fun handleGoogleTask(task: Task<GoogleSignInAccount>) {
        try{
            val account = task.getResult(ApiException::class.java)
            if(account != null){
                Log.d("Google Account : ",account.displayName ?:"")
                Log.d("Google Account : ",account.email?:"")
                Log.d("Google Account : ",account.photoUrl.toString())
                Log.d("Google Account : ","access token : ${account.id}")
                mGoogleAcoount = account
                mFacebookLoginInfo = null
                mLoginPresenter?.checkIfUserExists(context,account.email)
            }
        }catch (e : ApiException){
            Log.d("Google Account : ",e.message ?: "")
        }
    }


    private fun callLoginApi() {


        if (!validateFields()) {
            return
        }
        setProgressDialogShow()

        val password = requireView().findViewById<EditText>(R.id.edt_password).text.toString()
            .trim()
        val username = requireView().findViewById<EditText>(R.id.edt_username).text.toString()
            .trim()

        val postData = LoginRequestModel(password,username)
        val service = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            val request = service.login(postData)
            try {
                val response = request.await()

                setProgressDialogHide()
                if (response.code == 200 && response.data != null) {
                    saveToUserPreference(response.data)
                    getUserAccountInfo()

                } else if(response.message.contains("Verify your email",true)){
                    Toast.makeText(activity,"Please verify your Email",Toast.LENGTH_LONG).show()
                } else{
                    Toast.makeText(activity, response.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, e.message() ?: "Authentication failed.", Toast.LENGTH_LONG).show() }
            } catch (e: Throwable) {
                setProgressDialogHide()
                activity?.let { Toast.makeText(it, e.message ?: "Authentication failed.", Toast.LENGTH_LONG).show() }
            }
        }
    }

    internal fun getUserAccountInfo(){

        setProgressDialogShow()
        val service = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            val request = service.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                val response = request.await()

                setProgressDialogHide()
                if(response.code == 200){
                    val data = HashMap<String,Any?>()
                    data[FirebaseUtils.Fir_email] = response.data.email
                    data[FirebaseUtils.Fir_firstName] = response.data.first_name
                    data[FirebaseUtils.Fir_lastName] = response.data.last_name
                    data[FirebaseUtils.Fir_profileImg] = response.data.image
                    data[FirebaseUtils.Fir_status] = 1
                    data[FirebaseUtils.Fir_userId] = response.data.user_id

                    FirebaseUtils.addUserIfNotExist(response.data.user_id,data)
                    saveToUserPreferenceAccountInfo(response)
                    SharedPrefsUtils.setBooleanPreference(AppConstants.ISLOGGEDIN, true)
                    SharedPrefsUtils.setBooleanPreference(AppConstants.GuestUserAndTerm.GUESTUSER,false)
                    if(response.data.notification) {
                        try {
                            FirebaseMessaging.getInstance().deleteToken()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        FirebaseMessaging.getInstance().subscribeToTopic(response.data.user_id)
                        val userType = if(UtilFunctions.isUserTypeStudentPermanentAndWorker()){
                            "student"
                        } else if(UtilFunctions.isServiceProvider()){
                            "service_provider"
                        } else{
                            "local_mentor"
                        }
                        FirebaseMessaging.getInstance().subscribeToTopic(userType)
                    }
                    updateFcmToken()
                    signInAnonymouslyWithFirebase(response.data.info_exists)
                } else {
                    activity?.let { Toast.makeText(it, "Authentication failed.", Toast.LENGTH_LONG).show() }
                }
            } catch (e: HttpException) {
                setProgressDialogHide()
                e.printStackTrace()
                activity?.let { Toast.makeText(it, "Authentication failed.", Toast.LENGTH_LONG).show() }
            } catch (e: Throwable) {
                setProgressDialogHide()
                e.printStackTrace()
                activity?.let { Toast.makeText(it, "Authentication failed.", Toast.LENGTH_LONG).show() }
            }
        }

    }

    private fun validateFields(): Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_username).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_username).error = getString(R.string.error_email)
            return false
        } else if (!UtilFunctions.isValid(requireView().findViewById<EditText>(R.id.edt_username).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_username).error = getString(R.string.error_email_validation)
            return false
        } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edt_password).text.toString())) {
            requireView().findViewById<EditText>(R.id.edt_password).error = getString(R.string.error_password)
            return false
        }
        return true
    }


    override fun doesUserExistsResponse(usersData: ExistingUserData) {
        //If users Exist already then it will come to UserExist Response
        startGoogleFbSignup(usersData.role_type,"")
    }

    private fun startGoogleFbSignup(roleType:String,accessKey:String){
        if(mGoogleAcoount != null){
            startGoogleRegister(roleType,accessKey)
        } else if(mFacebookLoginInfo != null){
            startFacebookRegister(roleType,accessKey)
        }
    }

    private fun startFacebookRegister(roleType:String,accessKey:String){
        if(mFacebookLoginInfo != null) {
            val name = if (mFacebookLoginInfo!!.has("name")) {
                (mFacebookLoginInfo!!.getString("name"))
            } else {
                ""
            }

            val emailId = if (mFacebookLoginInfo!!.has("email")) {
                (mFacebookLoginInfo!!.getString("email"))
            } else {
                ""
            }

            val userId = if (mFacebookLoginInfo!!.has("id")) {
                (mFacebookLoginInfo!!.getString("id"))
            } else {
                ""
            }

            val loginType = AppConstants.FACEBOOK_LOGIN

            val token = if (mFacebookLoginInfo!!.has("accessToken")) {
                (mFacebookLoginInfo!!.getString("accessToken"))
            } else {
                ""
            }

            val signUpReqModel = SignUpReqModel(name,"",emailId,userId,"",loginType,
            "","",roleType,"",token,accessKey,accessKey)
            mLoginPresenter.callFacebookRegisterApi(context, signUpReqModel)
        }

    }
    private fun startGoogleRegister(roleType:String,accessKey:String) {

        val name = mGoogleAcoount?.displayName ?: ""
        val email = mGoogleAcoount?.email!!
        val loginType = AppConstants.GOOGLE_LOGIN
        val acessToken = mGoogleAcoount?.idToken

        //Email is used as google userID
        val signUpReqModel = SignUpReqModel(name,"",email,email,"",loginType,
            "","",roleType,"",acessToken,accessKey,accessKey)
        mLoginPresenter.callGoogleRegisterApi(context, signUpReqModel)
    }

    override fun doesUserExistResponseFailed(statusCode: Int) {
        showUserTypeDialogFragment()
    }

    //If users did not exist then it will come to UserExist not Exist dialog
    private fun showUserTypeDialogFragment(){
        val dialog = UserTypeDialogFragment()
        dialog.setTargetFragment(this, 0)
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        dialog.show(fragmentManager, "UserType")

    }

    override fun onGoogleLoginSuccess(userData: Data) {
        saveToUserPreference(userData)
        getUserAccountInfo()
        updateFcmToken()
    }

    override fun onGoogleLoginFailed(statusCode: Int, errorMsg: String) {
        Log.d(TAG,"Failed due to $statusCode")
        activity?.let { Toast.makeText(it, errorMsg, Toast.LENGTH_LONG).show() }

    }

    override fun onFacebookLoginSuccess(userData: Data) {
        saveToUserPreference(userData)
        getUserAccountInfo()
        updateFcmToken()
    }

    override fun onFacebookLoginFailed(statusCode: Int, errorMsg: String) {
        Log.d(TAG,"Failed due to $statusCode")
        activity?.let { Toast.makeText(it, errorMsg, Toast.LENGTH_LONG).show() }

    }

    internal fun signInAnonymouslyWithFirebase(infoexist:Boolean) {
        val auth = FirebaseAuth.getInstance()
        auth.signInAnonymously()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Sign in success, open the next screen
                    ThreadUtils.runOnUiThread {
                        Log.d(TAG, "signInAnonymously:success")
                        var intent:Intent
                        if(infoexist){
                            SharedPrefsUtils.setBooleanPreference(AppConstants.HAS_SHOWN_APP_TOUR,true)
                            intent = Intent(activity, HomeActivity::class.java)
                        } else{
                            intent = Intent(activity, OnboardingActivity::class.java)
                        }

                        activity?.startActivity(intent)
                        activity?.finish()
                    }
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInAnonymously:failure", task.exception)
                    Toast.makeText(
                        context, "Authentication failed.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    internal fun updateFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if(task.isSuccessful){
                Log.d("SplashScreenActivity", "FCM token ${task.result}")
                if(SharedPrefsUtils.getBooleanPreference(AppConstants.ISLOGGEDIN,false)){
                    task?.result?.let {
                       val presenter = TokenUpdatePresenter(this@LoginFragment)
                       context?.let { ctx ->
                           presenter.updateFcmNotification(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),ctx,
                               it
                           )
                       }
                    }
                }
            }
        }
    }

    override fun onTokenUpdated() {
        Log.d("LoginFragment", "FCM token updated")
    }

    override fun onTokenUpdateFailed(statusCode: Int) {
        Log.d("LoginFragment", "FCM token update failed due to $statusCode")
    }

    override fun onFinishUserSelectDialog() {
        openAccessCodeDialog()
    }

    private fun openAccessCodeDialog() {
        val dialog: AlertDialog
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(context, R.style.CustomDialog)
        )
        builder.setView(R.layout.dialog_enter_access_code)
        dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val windowManager = WindowManager.LayoutParams()
        windowManager.copyFrom(dialog.window?.attributes)
        windowManager.width = WindowManager.LayoutParams.MATCH_PARENT
        windowManager.height = WindowManager.LayoutParams.MATCH_PARENT
        windowManager.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED
        dialog.show()
        dialog.window?.attributes = windowManager
        dialog.findViewById<AppCompatImageView>(R.id.iv_back)!!.setImageDrawable(  context?.let {
            ContextCompat.getDrawable(it,R.drawable.ic_arrow_back)
        })
        dialog.findViewById<AppCompatImageView>(R.id.iv_key)!!.setImageDrawable(  context?.let {
            ContextCompat.getDrawable(it,R.drawable.ic_lock)
        })
        val htmlAsString = resources.getString(R.string.email_admin_edaptapp)
        val contentAbout = htmlAsString.replace(
            "admin@support.example",
            "<font color='#fe6007'>admin@support.example</font>",
            false
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dialog.findViewById<TextView>(R.id.tv_email_admin)!!.text =
                Html.fromHtml(contentAbout, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            dialog.findViewById<TextView>(R.id.tv_email_admin)!!.text = Html.fromHtml(contentAbout)
        }

        dialog.findViewById<AppCompatImageView>(R.id.iv_back)!!.setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.bt_without)!!.setOnClickListener {

            startGoogleFbSignup(SharedPrefsUtils.getStringPreference(
                AppConstants.USERTYPE) ?: "",
                ""
            )
            dialog.dismiss()

        }

        dialog.findViewById<Button>(R.id.btn_ok)!!.setOnClickListener {
            val edt_access_code = dialog.findViewById<EditText>(R.id.edt_access_code)!!
            if (edt_access_code.text.toString().isEmpty()) {
                edt_access_code.error = resources.getString(R.string.please_enter_access_code)
            } else {

                startGoogleFbSignup(SharedPrefsUtils.getStringPreference(
                    AppConstants.USERTYPE) ?: "",
                    edt_access_code.text.toString()
                )
                dialog.dismiss()
            }
        }
    }

    /**
     * Each field goes under its own key for direct reads. The full response is also stored as JSON
     * under LOGIN_RESPONSE, so it can be rebuilt with Gson.
     */
    private fun saveToUserPreference(data : Data) {
        SharedPrefsUtils.setStringPreference(AppConstants.FIRSTNAME,data.user.first_name)
        SharedPrefsUtils.setStringPreference(AppConstants.LASTNAME,data.user.last_name)
        SharedPrefsUtils.setStringPreference(AppConstants.EMAIL,data.user.email)
        SharedPrefsUtils.setStringPreference(AppConstants.TOKEN,data.access_token)
        SharedPrefsUtils.setStringPreference(AppConstants.USERID,data.user.user_id)
        SharedPrefsUtils.setStringPreference(AppConstants.USERTYPE,data.user.login_as)
        val dataString = Gson().toJson(data)
        SharedPrefsUtils.setStringPreference(AppConstants.LOGIN_RESPONSE,dataString)
    }

}
