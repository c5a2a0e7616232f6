/*
 * Shows the account settings screen and keeps it in step with the server and the locally cached
 * account info. Switches, checkboxes and the access-code dialog each show the progress dialog,
 * then await a Retrofit call on the main thread with the saved token. On a 200 reply they call
 * getUserAccountInfo, which saves the fresh account info back to preferences. A new brand logo
 * moves through ChoosePhoto, cropping in onActivityResult, an S3 upload, and then
 * callAccountInfoAPI with the uploaded URL, which ends by restarting HomeActivity. Logout and
 * account deletion both end in resetDataAndBackToHome, which clears stored session data and opens
 * LoginSignupActivity.
 */
package com.torbefen.settings.accountsettings

import android.app.Activity
import android.app.AlertDialog as FrameworkAlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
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

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.facebook.FacebookSdk
import com.google.firebase.messaging.FirebaseMessaging
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.home.BookMarkUserResponse
import com.torbefen.loginsignup.LoginSignupActivity
import com.torbefen.activities.HomeActivity
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.DeleteUser
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.imagecropper.ChoosePhoto
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_accountsettings.*
import kotlinx.android.synthetic.main.fragment_accountsettings.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Most screen state comes from getUserPreferenceAccountInfo on BaseFragment, so a server change is
 * visible here only after getUserAccountInfo has saved the new data.
 */
class AccountSettingsFragment : BaseFragment() {

    /**
     * Set only when a premium user taps the logo. onActivityResult and onRequestPermissionsResult
     * reach it through safe calls, so their results do nothing while it is null.
     */
    private var choosePhoto: ChoosePhoto? = null

    /**
     * Created in initView and used only to build transferUtility.
     */
    var util: S3TransferUtil? = null
    private var imageUris: Uri? = null
    private var transferUtility: TransferUtility? = null
    /**
     * The cropped image file that uploadImages sends. No upload starts while it is null.
     */
    var imagesFileList: File? = null

    /**
     * Tracks whether the hide-profile section is open. It starts false, matching the collapsed
     * section and the down arrow set in setVectorDrawables.
     */
    var hideProfileExpand = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_accountsettings, container, false)
    }

    /**
     * Both calls reach views through synthetic accessors, so they must run after the layout is
     * inflated. The drawables are set first, and the tv_hideprofile listener in initView later
     * replaces them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setVectorDrawables()
        initView(view)
    }

    private fun initView(view: View) {
        util = S3TransferUtil()
        // Uploads go to the accommodation bucket, and uploadImages builds the public URL from the
        // matching awsUploadAccommodationUrl.
        transferUtility = util!!.getTransferUtility(context, ApiHandler.accommodationBucketName)

        // Clearing text, textOn and textOff stops the toggle from drawing on/off labels next to
        // its state.
        view.tb_notification.text = null
        view.tb_notification.textOn = null
        view.tb_notification.textOff = null

        // Checked states are set before any change listeners are attached further down. Loading
        // the cached values therefore sends no notification or hide request. A missing account
        // info counts as false.
        view.tb_notification.isChecked = getUserPreferenceAccountInfo()?.data?.notification ?: false

        view.cb_hide_mentors.isChecked = getUserPreferenceAccountInfo()?.data?.hide_profile_from_mentor ?: false
        view.cb_hide_students.isChecked = getUserPreferenceAccountInfo()?.data?.hide_profile_from_cotraveler ?: false

        // The hide section stays only for users for whom isUserTypeStudentPermanentAndWorker is
        // true.
        if (!UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            view.ll_hide_section.visibility = View.GONE
        }

        if (!UtilFunctions.isServiceProvider()) {
            view.tv_brand_logo?.visibility = View.GONE
            view.iv_brand_logo?.visibility = View.GONE
        }

        // Change password is offered only for the login_type "knowhassles". A null login type also
        // hides it.
        val loginType =  getUserPreferenceAccountInfo()?.data?.login_type
        if(loginType !="knowhassles"){
            view.tv_changepass.visibility=View.GONE
        }

        view.tv_delete.visibility = View.GONE

        view.tv_changepass.setOnClickListener {
            fragmentTransaction(
                    R.id.home_frame,
                    AppConstants.FragmentTransType.REPLACE_FRAGMENT,
                    ChangePassFragment(), false, null
            )
        }

        // Each tap flips the section between VISIBLE and GONE and swaps the end drawable between
        // up and down arrows, keeping hideProfileExpand in step.
        view.tv_hideprofile.setOnClickListener {
            if (!hideProfileExpand) {
                ll_hide.visibility = View.VISIBLE
                tv_hideprofile.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_menu_hideprofile,
                    0,
                    R.drawable.drawable_arrow_up,
                    0
                )
                hideProfileExpand = true
            } else {
                ll_hide.visibility = View.GONE
                tv_hideprofile.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_menu_hideprofile,
                    0,
                    R.drawable.drawable_arrow_down,
                    0
                )
                hideProfileExpand = false
            }
        }

        // Both checkboxes log the same analytics event. The first argument of callHideAPI selects
        // which flag gets the new value, and the other flag is re-sent as is.
        view.cb_hide_mentors.setOnCheckedChangeListener { _, isChecked ->
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.accHideProfile, AppConstants.FirEventScreen.accountSetting)
            callHideAPI(false, isChecked)
        }

        view.cb_hide_students.setOnCheckedChangeListener { _, isChecked ->
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.accHideProfile, AppConstants.FirEventScreen.accountSetting)
            callHideAPI(true, isChecked)
        }

        // The toggle has no listener until now, so only a user change reaches
        // callNotificationChangeAPI.
        view.tb_notification.setOnCheckedChangeListener { _, isChecked ->
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.notificationOnOff, AppConstants.FirEventScreen.accountSetting)
            callNotificationChangeAPI(isChecked)
        }
        view.tv_delete.setOnClickListener {
            deleteUser()
        }

        view.tv_logout.setOnClickListener {
            resetDataAndBackToHome()
        }
        view.tv_access_code?.setOnClickListener {
            openAccessCodeDialog()
        }

        // The logo picker opens only after UtilFunctions.isPremiumUser approves. The ChoosePhoto
        // instance is kept so later activity and permission results reach it.
        view.iv_brand_logo?.setOnClickListener {
            if (UtilFunctions.isPremiumUser(activity as Activity?, true, true)) {
                choosePhoto = ChoosePhoto(activity, this@AccountSettingsFragment, true)
            }
        }

        // The access code entry is only offered while no group code is set
        tv_access_code?.apply {
            visibility = if (this@AccountSettingsFragment.getUserPreferenceAccountInfo()?.data?.group_code.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        // An empty or null cached group_logo shows the default logo instead.
        setGroupLogo(this@AccountSettingsFragment.getUserPreferenceAccountInfo()?.data?.group_logo)
    }

    /**
     * AppCompatResources loads the vector drawables. If the fragment has no context, each slot
     * gets null.
     */
    private fun setVectorDrawables() {
        tv_changepass.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_changepassword) }, null, null, null)
        tv_access_code.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_find_universities) }, null, null, null)
        tv_hideprofile.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_hideprofile) }, null, context?.let { AppCompatResources.getDrawable(it, R.drawable.drawable_arrow_down) }, null)
        tv_notification.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_notification) }, null, null, null)
        tv_delete.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_delete_svg) }, null, null, null)
        tv_logout.setCompoundDrawablesWithIntrinsicBounds(context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_menu_logout) }, null, null, null)
    }

    /**
     * The dialog window is made transparent and full size. Its attributes are copied, set to
     * MATCH_PARENT in both directions, and written back after show().
     */
    private fun openAccessCodeDialog() {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.CustomDialog))
        val view = dialogBuilder.setView(R.layout.dialog_enter_access_code).create()
        view.requestWindowFeature(Window.FEATURE_NO_TITLE)
        view.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(view.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        view.show()
        view.window?.attributes = wmlp

        // Wraps the admin address inside the string in a colored font tag. If the string lacks
        // that exact address, replace changes nothing and the text shows plain.
        val html = resources.getString(R.string.email_admin_edaptapp).replace("admin@company.example", "<font color='#fe6007'>admin@company.example</font>")
        // From API 24 the flag-taking Html.fromHtml is used, and older releases use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.findViewById<TextView>(R.id.tv_email_admin)!!.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            view.findViewById<TextView>(R.id.tv_email_admin)!!.text = Html.fromHtml(html)
        }

        view.findViewById<AppCompatImageView>(R.id.iv_back)!!.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_arrow_back) })
        view.findViewById<AppCompatImageView>(R.id.iv_key)!!.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.ic_lock) })
        view.findViewById<AppCompatImageView>(R.id.iv_back)!!.setOnClickListener {
            view.dismiss()
        }
        // INVISIBLE hides the button but keeps its space in the layout.
        view.findViewById<Button>(R.id.bt_without)!!.visibility = View.INVISIBLE
        view.findViewById<Button>(R.id.bt_without)!!.setOnClickListener {
            view.dismiss()
        }
        // An empty code sets an error on the field and keeps the dialog open. Otherwise the code
        // is sent and the dialog closes at once, without waiting for the reply.
        view.findViewById<Button>(R.id.btn_ok)!!.setOnClickListener {
            if (view.findViewById<EditText>(R.id.edt_access_code)!!.text.toString().isNullOrEmpty()) {
                view.findViewById<EditText>(R.id.edt_access_code)!!.error = resources.getString(R.string.please_enter_access_code)
            } else {
                callAccountInfoAPI(view.findViewById<EditText>(R.id.edt_access_code)!!.text.toString(), null)
                view.dismiss()
            }
        }
    }

    /**
     * Sends a group code, a group logo URL, or both. A field is put into the request only when
     * non-empty, so the access dialog sends only the code and uploadImages sends only the logo.
     */
    internal fun callAccountInfoAPI(accessCode: String?, groupLogo: String?) {
        setProgressDialogShow()

        val accountInfo = AccountRequestModel()

        if (!accessCode.isNullOrEmpty()) {
            accountInfo.group_code = accessCode
        }

        if (!groupLogo.isNullOrEmpty()) {
            accountInfo.group_logo = groupLogo
        }

        val service = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            val data = service.setAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), accountInfo)
            try {
                val response: HideProfileRespModel? = data.await()
                setProgressDialogHide()
                // On 200, a sent code hides the access-code entry, since the user now has a group.
                // Any other code shows the server's message.
                if (response!!.code == 200) {
                    if (!accessCode.isNullOrEmpty()) {
                        view?.findViewById<TextView>(R.id.tv_access_code)?.apply {
                            visibility = View.GONE
                        }
                    }
                    // Home is restarted only after a new group logo was saved
                    getUserAccountInfo(!groupLogo.isNullOrEmpty())
                } else {
                    Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
                }

            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * The Firebase cleanup runs 600 ms later through a Handler on the calling thread's looper. The
     * preference clearing and activity switch below run right away, before it.
     */
    internal fun resetDataAndBackToHome() {
        Handler().postDelayed({
            FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.logout, AppConstants.FirEventScreen.accountSetting)
            if (FirebaseUtils.currentUser != null) {
                // The topic name is the user's id, the same topic callNotificationChangeAPI
                // subscribes to.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseUtils.currentUser.userId)
                FirebaseUtils.changeUserStatus(0)
                FirebaseUtils.currentUser = null
            }
        }, 600)

        (FacebookSdk.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Session flags become false, stored identity strings become empty, and the three term
        // agreements reset to 0. The next start then needs login, onboarding and agreement again.
        SharedPrefsUtils.setBooleanPreference(AppConstants.ISLOGGEDIN, false)
        SharedPrefsUtils.setBooleanPreference(AppConstants.ONBOARDING_DONE, false)
        SharedPrefsUtils.setStringPreference(AppConstants.ACCOUNT_INFO, "")
        SharedPrefsUtils.setStringPreference(AppConstants.FIRSTNAME, "")
        SharedPrefsUtils.setStringPreference(AppConstants.LASTNAME, "")
        SharedPrefsUtils.setStringPreference(AppConstants.EMAIL, "")
        SharedPrefsUtils.setStringPreference(AppConstants.TOKEN, "")
        SharedPrefsUtils.setStringPreference(AppConstants.USERID, "")
        SharedPrefsUtils.setStringPreference(AppConstants.USERTYPE, "")

        SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE, 0)
        SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_STORY, 0)
        SharedPrefsUtils.setIntegerPreference(AppConstants.GuestUserAndTerm.TERMAGREE_FELLOW_ASPIRANTS, 0)
        FirebaseUtils.resetGlobalData()
        UtilFunctions.clearData()

        // NEW_TASK with CLEAR_TASK starts the login screen in a cleared task, so back cannot
        // return to the signed-out screens.
        val launchIntent = Intent(activity, LoginSignupActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity?.finish()
        startActivity(launchIntent)
    }

    /**
     * Sends both hide flags at once. The caller chooses which flag takes isChecked.
     */
    private fun callHideAPI(hide_profile_from_cotraveler: Boolean, isChecked: Boolean) {
        setProgressDialogShow()

        // Only the flag chosen by hide_profile_from_cotraveler carries isChecked, and the other
        // carries its checkbox's current state. For example, checking the students box (passed as
        // true) while the mentors box is unchecked sends (true, false).
        val model = HideProfileReqModel(if (hide_profile_from_cotraveler) isChecked else cb_hide_students.isChecked, if (!hide_profile_from_cotraveler) isChecked else cb_hide_mentors.isChecked)

        val service = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            val data = service.hideProfile(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), model)
            try {
                val response: HideProfileRespModel? = data.await()
                setProgressDialogHide()
                // On success the cached info is refreshed, and the toast is chosen by which flag
                // changed and its new value, giving four possible messages.
                if (response!!.code == 200) {
                    getUserAccountInfo(false)
                    if (hide_profile_from_cotraveler) {
                        if (isChecked)
                            Toast.makeText(requireContext(), getString(R.string.hide_prof_cotravellers_on), Toast.LENGTH_SHORT).show()
                        else
                            Toast.makeText(requireContext(), getString(R.string.hide_prof_cotravellers_off), Toast.LENGTH_SHORT).show()
                    } else {
                        if (isChecked)
                            Toast.makeText(requireContext(), getString(R.string.hide_prof_mentors_on), Toast.LENGTH_SHORT).show()
                        else
                            Toast.makeText(requireContext(), getString(R.string.hide_prof_mentors_off), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A non-200 reply shows a generic failure, but the checkbox keeps the state
                    // the user gave it.
                    Toast.makeText(requireContext(), getString(R.string.request_failed), Toast.LENGTH_SHORT).show()

                }

            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * Asks for confirmation first. Only "yes" sends the delete request, using the cached username,
     * or an empty string if none is cached.
     */
    private fun deleteUser() {

        val builder = FrameworkAlertDialog.Builder(activity)
        builder.setMessage(R.string.are_you_sure_delete_account)
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    val service = ApiHandler.getApiService()
                    GlobalScope.launch(Dispatchers.Main) {
                        val data =
                                service.deleteUser(
                                        SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), DeleteUser(getUserPreferenceAccountInfo()?.data?.username ?: ""))
                        try {
                            val response: BookMarkUserResponse? = data.await()
                            // Deletion counts as successful only when the code is 200 and status
                            // is true. A null status throws and is reported by the catch.
                            if (response!!.code == 200 && response.status!!) {
                                FirebaseUtils.setAnalytics(context, AppConstants.FirEventName.DELETEACCOUNT, AppConstants.FirEventScreen.accountSetting)
                                resetDataAndBackToHome()
                            } else
                                Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()

                        } catch (e: Throwable) {
                            e.printStackTrace()
                            context?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_LONG).show() }
                        }
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create().show()
    }

    /**
     * Saves the notification preference. On success the device subscribes to, or unsubscribes
     * from, the push topic named by the current user's id.
     */
    private fun callNotificationChangeAPI(isChecked: Boolean) {
        setProgressDialogShow()
        val model = NotificationModel(isChecked)

        val service = ApiHandler.getApiService()

        GlobalScope.launch(Dispatchers.Main) {
            val data = service.notification(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), model)
            try {
                val response: NotificationRespModel? = data.await()
                // The progress dialog is hidden before the result is checked, so a failed reply
                // leaves no dialog open.
                setProgressDialogHide()
                if (response!!.code == 200) {
                    getUserAccountInfo(false)
                    if (isChecked) {
                        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseUtils.currentUser.userId)
                        Toast.makeText(requireContext(), getString(R.string.notification_on), Toast.LENGTH_LONG).show()
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseUtils.currentUser.userId)
                        Toast.makeText(requireContext(), getString(R.string.notification_off), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(requireContext(), getString(R.string.request_failed), Toast.LENGTH_LONG).show()
                }

            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }
    }

    /**
     * Fetches the account info and, on 200, stores it with saveToUserPreferenceAccountInfo. Every
     * getUserPreferenceAccountInfo read in this class then sees it. Only callAccountInfoAPI passes
     * startHome as true, and then HomeActivity is started with CLEAR_TOP.
     */
    internal fun getUserAccountInfo(startHome: Boolean) {
        setProgressDialogShow()
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val data = service.getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
            try {
                val response: UserAccountInfoModel? = data.await()
                setProgressDialogHide()
                // A non-200 reply is ignored: nothing is saved and nothing is shown.
                if (response!!.code == 200) {

                    saveToUserPreferenceAccountInfo(response)

                    if (startHome) {
                        val myIntent = Intent(context, HomeActivity::class.java)
                        myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent)
                    }

                }

            } catch (e: HttpException) {
                setProgressDialogHide()
            } catch (e: Throwable) {
                setProgressDialogHide()
            }
        }

    }


    /**
     * Only RESULT_OK results are handled. A cancelled pick or crop changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // A result with no data URI is treated as a camera capture stored at choosePhoto's
            // cameraUri. Otherwise the URI in the intent comes from the gallery.
            ChoosePhoto.CHOOSE_PHOTO_INTENT -> if (data == null || data.data == null) {
                choosePhoto?.handleCameraResult(choosePhoto?.cameraUri)
            } else {
                choosePhoto?.handleGalleryResult(data)
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // The cropped image is shown at once as a preview and stored for uploadImages,
                // which starts the upload right away.
                val resultUri = CropImage.getActivityResult(data).uri
                val f = File(resultUri.path)

                view?.findViewById<AppCompatImageView>(R.id.iv_brand_logo)?.setImageURI(resultUri)
                imageUris = resultUri
                imagesFileList = f

                uploadImages()

            }
        }
    }

    /**
     * Only the first grant result is checked. If it was granted, the photo chooser opens again.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == ChoosePhoto.SELECT_PICTURE_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhoto?.showAlertDialog()
            }
        }
    }

    /**
     * Each upload uses a new random UUID as its object key, so every logo gets a new URL.
     */
    private fun uploadImages() {
        if (imagesFileList != null) {
            setProgressDialogShow()
            val imagesName = UUID.randomUUID().toString()
            val uploadObserver =
                    transferUtility?.upload(imagesName, imagesFileList)

            uploadObserver?.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    if (TransferState.COMPLETED == state) {
                        // The random UUID key is appended directly to awsUploadAccommodationUrl (the
                        // bucket uploaded to above), so that base must already end with a path separator.
                        val s3ImgUrl = ApiHandler.awsUploadAccommodationUrl + imagesName
                        // The refresh flag is set before the account update is sent, so it is set
                        // even if that request then fails.
                        FirebaseUtils.needToRefreshGroupLogo = true
                        callAccountInfoAPI(null, s3ImgUrl)
                    } else if (TransferState.FAILED == state || TransferState.CANCELED == state) {
                        setProgressDialogHide()
                        context?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_SHORT).show() }
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // For example, 512 of 2048 bytes gives 25.0, logged as 25%. With 0 of 0 bytes
                    // the division gives NaN, which toInt turns into 0.
                    val percentDone = bytesCurrent.toFloat() / bytesTotal.toFloat() * 100

                    Log.d(
                            "YourActivity",
                            "ID:" + id + " bytesCurrent: " + bytesCurrent
                                    + " bytesTotal: " + bytesTotal + " " + percentDone.toInt() + "%"
                    )
                }

                // Errors are logged and the progress dialog is hidden.
                override fun onError(id: Int, ex: Exception) {
                    Log.e("Error upload", ex.localizedMessage)
                    setProgressDialogHide()
                }
            })

        }
    }

    /**
     * Null or empty URLs fall back to the default logo. Otherwise Picasso loads the URL, showing
     * the default logo while loading and on error.
     */
    private fun setGroupLogo(groupLogo: String?) {
        if (groupLogo.isNullOrEmpty()) {
            view?.findViewById<AppCompatImageView>(R.id.iv_brand_logo)?.setImageDrawable(activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_logo) })
        } else {
            try {
                Picasso.get()
                        .load(groupLogo)
                        .placeholder(R.drawable.ic_logo)
                        .error(R.drawable.ic_logo)
                        .into(view?.findViewById<ImageView>(R.id.iv_brand_logo))

            } catch (e: IllegalArgumentException) {
                view?.findViewById<AppCompatImageView>(R.id.iv_brand_logo)?.setImageDrawable(activity?.let { ContextCompat.getDrawable(it, R.drawable.ic_logo) })
            }
        }
    }

}
