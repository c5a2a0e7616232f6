/*
 * Runs the profile photo step of onboarding. The user picks a gallery image or takes a camera
 * photo, the image is cropped to a square, uploaded to S3 through TransferUtility, and then the
 * saved onboarding answers and image URL are posted before the home screen opens. Control goes
 * from the chooser result through handleGalleryResult or handleCameraResult to cropImage, whose
 * result sets imageFile. From there the upload button drives uploadProfileImage, callUserInfoAPI,
 * callAccountInfoAPI and getUserAccountInfo in turn. Shared fields link the steps: cameraUrl must
 * be set by showAlertDialog before a camera result arrives, and imageFile and userImageURL decide
 * what the upload button does.
 */
package com.torbefen.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.torbefen.R
import com.torbefen.activities.HomeActivity
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.settings.accountsettings.HideProfileRespModel
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.MentorRequestModel
import com.torbefen.userprofile.model.StudentRequestModel
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.imagecropper.FileUtil
import com.torbefen.utils.imagecropper.PermissionUtil
import com.torbefen.utils.retrofit.ApiHandler
import com.theartofdev.edmodo.cropper.CropImage

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.UUID

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements View.OnKeyListener so the root view can see the back key and log an analytics event
 * for it.
 */
class UploadPhotoFragment : BaseFragment(), View.OnKeyListener {
    /**
     * Request code for the chooser. Gallery and camera results both come back under it, and
     * onActivityResult tells them apart by whether the result carries a data Uri.
     */
    var CHOOSE_PHOTO_INTENT : Int = 101
    /**
     * Set anew each time showAlertDialog opens the chooser. It is read back through cameraUri when
     * a result arrives without a data Uri.
     */
    private var cameraUrl: Uri? = null

    /**
     * Used only as the runtime permission request code, not as an activity request code.
     */
    var SELECT_PICTURE_CAMERA : Int = 103
    /**
     * Compared with Build.VERSION_CODES.M in handleGalleryResult to choose between a FileProvider
     * Uri and a file Uri.
     */
    var currentAndroidDeviceVersion: Int = Build.VERSION.SDK_INT

    private var cropPictureUrl: Uri? = null
    /**
     * Set only when the crop activity returns. Non-null means the upload button uploads a new
     * image.
     */
    var imageFile : File?=null

    /**
     * Together with ASPECT_Y this gives a 1:1 crop, so the picture is always square.
     */
    private val ASPECT_X: Int = 1
    private val ASPECT_Y: Int = 1

    /**
     * Starts as the cached account image, or empty. After a finished upload it is replaced with
     * the S3 URL, and callAccountInfoAPI sends it when it is non-empty.
     */
    var userImageURL = ""

    var util: S3TransferUtil? = null
    /**
     * Built in initView for the accommodation bucket. The upload is skipped while this is null.
     */
    private var transferUtility: TransferUtility? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_uploadphoto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Focus is needed for the view's key listener to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        initView()
        setCurrentProgress()
    }


    private fun initView() {
        // The elvis fallback makes an empty string mean that no image is stored yet.
        userImageURL = getUserPreferenceAccountInfo()?.data?.image ?:""
        util = S3TransferUtil()
        transferUtility = util?.getTransferUtility(getContext(), ApiHandler.accommodationBucketName)
        // The skip button gets a click listener only for this user type, and the listener jumps
        // straight to sending the profile data.
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            view!!.findViewById<TextView>(R.id.btn_skip).setOnClickListener {
                callUserInfoAPI()
            }
        }
        // Three cases: a cropped image exists and is uploaded, no new image but a stored URL
        // exists so the data is sent as is, or neither exists and a toast asks for a photo.
        view!!.findViewById<Button>(R.id.btn_upload).setOnClickListener {

            if(imageFile!= null) {
                val bundle = Bundle()
                bundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.uploadPicture)
                val userAccountInfo : UserAccountInfoModel? = getUserPreferenceAccountInfo()
                if(userAccountInfo != null){
                    // The user id is added to the event only when cached account info exists.
                    bundle.putString(AppConstants.FirEventKey.userId,getUserPreferenceAccountInfo()?.data?.user_id  )
                }
                FirebaseUtils.addFirebaseEvent(activity,AppConstants.FirEventName.submitButton,bundle)

                uploadProfileImage()
            }else {
                if (userImageURL.isNotEmpty()) {
                    callUserInfoAPI()
                } else {
                    Toast.makeText(activity, resources.getString(R.string.please_select_profile_image), Toast.LENGTH_LONG).show()
                }
            }
        }

        view!!.findViewById<CircleImageView>(R.id.img_camera).setOnClickListener {
            val permissionUtil = PermissionUtil()
            // When checkMarshMellowPermission is false the chooser opens with no permission check.
            if (permissionUtil.checkMarshMellowPermission()) {
                if (permissionUtil.verifyPermissions(context, permissionUtil.cameraPermissions)
                        && permissionUtil.verifyPermissions(context, permissionUtil.galleryPermissions)) {
                    showAlertDialog()
                } else {
                    requestPermissions(permissionUtil.cameraPermissions, SELECT_PICTURE_CAMERA)
                }
            } else {
                showAlertDialog()
            }
        }
    }

    private fun uploadProfileImage() {
        if(imageFile!=null){
            setProgressDialogShow()
            // The S3 key is the user id, or a random UUID when none is cached. The same key builds
            // the URL at the COMPLETED state, so for user id "42" the URL is
            // awsUploadAccommodationUrl + "42".
            val uniqueId = getUserPreferenceAccountInfo()?.data?.user_id ?: UUID.randomUUID().toString()
            val observer: TransferObserver? = transferUtility?.upload(uniqueId, imageFile)
            observer?.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    // Only COMPLETED moves onboarding forward. The other states do nothing, and
                    // errors are logged, hide the dialog and show a message.
                    if (TransferState.COMPLETED == state) {
                        val url = ApiHandler.awsUploadAccommodationUrl + uniqueId
                        userImageURL = url
                        callUserInfoAPI()
                    }
                }
                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // Float division, so 512 of 2048 bytes gives 25. When bytesTotal is 0 the
                    // result is NaN, which toInt turns into 0.
                    val percentage = (bytesCurrent.toFloat() / bytesTotal.toFloat() * 100).toInt() //Equation for finding progress percentage
                    Log.d(
                        "YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent
                                + " bytesTotal: " + bytesTotal + " " + percentage + "%"
                    )
                }
                // Logs the failure, then hides the progress dialog and shows the generic error
                // toast.
                override fun onError(id: Int, ex: Exception) {
                    Log.e("Error upload", ex.localizedMessage)
                    showRequestError()
                }
            })
        }else {
            callUserInfoAPI()
        }
    }

    /**
     * Writes the shared onboarding step number, then asks the host to redraw its step view. The
     * cast needs the host activity to be OnboardingActivity, or it throws ClassCastException.
     */
    private fun setCurrentProgress() {
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            // Both this branch and the service provider branch use step 7, and every other user
            // type uses step 6.
            AppConstants.OnboardingSteps.currentStep = 7
        } else if(UtilFunctions.isServiceProvider()) {
            AppConstants.OnboardingSteps.currentStep = 7
        } else {
            AppConstants.OnboardingSteps.currentStep = 6
        }
        (activity as OnboardingActivity).setStepsView()
    }

    /**
     * This starts a chain where each step runs only when the previous reply has code 200. Student
     * or mentor info is sent first, then the account info, then the account is fetched again and
     * onboarding finishes. A thrown error stops the chain, hides the dialog and shows a message.
     */
    private fun callUserInfoAPI() {
        setProgressDialogShow()
        val serviceIds = ArrayList<Int>()
        // SERVICE_ID is a comma-separated string: "3, 7,12" becomes [3, 7, 12]. A non-numeric
        // entry throws NumberFormatException here, before any coroutine starts, so the catch
        // blocks below do not see it.
        val sId = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.SERVICE_ID)
        if (!sId.isNullOrEmpty()) {
            sId.split(",").map { (it.trim()) }.forEach { serviceIds.add(it.toInt()) }
        }
        if (UtilFunctions.isUserTypeStudentPermanentAndWorker()) {
            val studentRequestModel = StudentRequestModel()
            studentRequestModel.arrival_country = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            studentRequestModel.services = serviceIds
            studentRequestModel.arrival_province = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            studentRequestModel.arrival_city = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            studentRequestModel.travelling_month = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)?.trim()
            studentRequestModel.travelling_year = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)?.trim()
            val service = ApiHandler.getApiService()
            // The coroutine runs on the main thread, so the UI calls after await are allowed.
            // Being in GlobalScope, it is not cancelled when the fragment goes away.
            GlobalScope.launch(Dispatchers.Main) {
                val setStudentInfo: Deferred<HideProfileRespModel> = service.setStudentInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), studentRequestModel)
                try {
                    val result = setStudentInfo.await()
                    setProgressDialogHide()
                    // When the code is not 200 the dialog is already hidden and the chain stops
                    // with no message.
                    if (result.code == 200) {
                        callAccountInfoAPI()
                    }
                } catch (e: Throwable) {
                    showRequestError()
                }
            }
        } else {
            val mentorRequestModel = MentorRequestModel()
            // Mentors send the raw comma-separated service string, while students send the parsed
            // integer list.
            mentorRequestModel.service_offered = sId
            mentorRequestModel.service_at_country = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
            mentorRequestModel.service_at_city = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.CITY)?.trim()
            mentorRequestModel.service_at_province = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.PROVINCE)?.trim()
            // A saved "Jan, Feb" becomes ["Jan", "Feb"], and the year below is split the same way.
            mentorRequestModel.service_month = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.INTAKE)?.trim()?.split(",")?.map { (it.trim()) } as ArrayList<String>
            mentorRequestModel.service_year = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.YEAR)?.trim()?.split(",")?.map { (it.trim()) } as ArrayList<String>

            // For professional mentors the country preference may list several countries. "A, B"
            // is sent as service_at_countries ["A", "B"], and service_at_country is cleared to "".
            if(SharedPrefsUtils.getStringPreference(AppConstants.USERTYPE).equals(AppConstants.USERTYPE_PROF_MENTOR, ignoreCase = true)){
                val serviceAtCountry = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.COUNTRY)?.trim()
                if(!serviceAtCountry.isNullOrEmpty()){
                    mentorRequestModel.service_at_countries = serviceAtCountry.split(",").map { (it.trim()) } as ArrayList<String>
                    mentorRequestModel.service_at_country = ""
                }

            }

            val service = ApiHandler.getApiService()
            GlobalScope.launch(Dispatchers.Main) {
                val setMentorInfo: Deferred<HideProfileRespModel> = service.setMentorInfo((SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)), mentorRequestModel)
                try {
                    val result = setMentorInfo.await()
                    setProgressDialogHide()
                    if (result.code == 200) {
                        callAccountInfoAPI()
                    }
                } catch (e: Throwable) {
                    showRequestError()
                }
            }
        }
    }

    /**
     * Builds the account request from the saved language, gender and nationality and from
     * userImageURL. Each field is set only when its source is present, and otherwise keeps the
     * model's default.
     */
    fun callAccountInfoAPI() {
        setProgressDialogShow()
        val accountInfoModel = AccountRequestModel()
        if(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE) != null)
            // A saved "English, French" becomes ["English", "French"].
            accountInfoModel.languages = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.LANGUAGE)?.trim()?.split(",")?.map { (it.trim()) }!! as ArrayList<String>

        // Sex is sent only when GENDER is set.
        if(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.GENDER) != null)
            accountInfoModel.sex = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.GENDER).toString().trim()
        if(SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY) != null)
            accountInfoModel.origin = SharedPrefsUtils.getStringPreference(AppConstants.SAVESTATE.NATIONALITY).toString().trim()
        if(userImageURL.isNotEmpty()){
            accountInfoModel.image = userImageURL
        }


        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val setAccountAPI: Deferred<HideProfileRespModel> = service.setAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), accountInfoModel)
            try {
                val result = setAccountAPI.await()
                setProgressDialogHide()
                if (result.code == 200) {
                    // getUserAccountInfo only launches a coroutine and returns, so clearData runs
                    // before that fetch's reply arrives.
                    getUserAccountInfo()
                    UtilFunctions.clearData()

                }
            } catch (e: Throwable) {
                showRequestError()
            }
        }
    }

    /**
     * Last link of the chain. It fetches the account, caches it, marks onboarding done and opens
     * the home screen.
     */
    fun getUserAccountInfo(){
        setProgressDialogShow()
        val service = ApiHandler.getApiService()
        GlobalScope.launch(Dispatchers.Main) {
            val accountInfo: Deferred<UserAccountInfoModel> = service.getAccountInfo((SharedPrefsUtils.getStringPreference(AppConstants.TOKEN)))
            try {
                val result = accountInfo.await()
                setProgressDialogHide()
                if (result.code == 200) {
                    // The cache and the ONBOARDING_DONE flag are written before HomeActivity
                    // starts and the host activity finishes.
                    saveToUserPreferenceAccountInfo(result)

                    SharedPrefsUtils.setBooleanPreference(AppConstants.ONBOARDING_DONE, true)
                    startActivity(Intent(activity, HomeActivity::class.java))
                    activity?.finish()

                }
            } catch (e: Throwable) {
                showRequestError()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. A cancelled pick or crop leaves imageFile and the shown image
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A gallery pick carries a data Uri. A result without one is treated as a camera
                // capture written to cameraUrl.
                CHOOSE_PHOTO_INTENT -> if (data != null && data.data != null) {
                    handleGalleryResult(data)
                } else {
                    //Camera
                    val cameraUrl = cameraUri
                    if (cameraUrl != null) {
                        handleCameraResult(cameraUrl)
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // The crop result's path becomes imageFile, which arms the upload button. The
                    // image view previews the same Uri.
                    val resultUri = CropImage.getActivityResult(data).uri
                    imageFile = File(resultUri.path);
                    view!!.findViewById<CircleImageView>(R.id.img_camera).setImageURI(resultUri)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == SELECT_PICTURE_CAMERA){
            // A grant is accepted only when the first two results are both PERMISSION_GRANTED.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showAlertDialog()
            } else {
                Toast.makeText(activity, "Permission denied to access your camera.", Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun showAlertDialog() {


        var pictureActionIntent: Intent? = null

        val garelleyIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        garelleyIntent.type = "image/*"

        // A fresh output Uri is created each time the chooser opens, replacing the previous one.
        cameraUrl = FileUtil.getInstance(getContext()).createImageUri()

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // The camera app writes the photo to cameraUrl rather than returning it in the result.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUrl)

        val extra = arrayOf(takePictureIntent)
        // The chooser lists the gallery and adds the camera as an initial intent, and both answer
        // under CHOOSE_PHOTO_INTENT.
        pictureActionIntent = Intent.createChooser(garelleyIntent, "Choose photo")
        pictureActionIntent?.putExtra(Intent.EXTRA_INITIAL_INTENTS, extra)

        startActivityForResult(pictureActionIntent, CHOOSE_PHOTO_INTENT)
    }
    /**
     * Turns the picked Uri into a Uri the crop activity can read, then starts cropping. Any
     * Exception is printed and nothing else happens.
     */
    private fun handleGalleryResult(data: Intent) {

        try {
            cropPictureUrl = Uri.fromFile(FileUtil.getInstance(context).createImageTempFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)))
            var path = FileUtil.getRealPathFromURI(getContext(), data.data)
            // When no file path can be resolved from the Uri, the image is read through the
            // content resolver and copied into a temporary file instead.
            if (path == null && context != null) {
                path = data.data?.let { getImageUrlWithAuthority(context as Context, it) }
            }
            // A null path becomes File(""), which does not exist, so the flow falls through to
            // cropping the original Uri.
            val pictureFile = File(path ?: "")
            if (pictureFile.exists()) {

                // Above M the file is shared through FileProvider. Its authority, package name
                // plus ".provider", must match a provider declared in the manifest.
                if (currentAndroidDeviceVersion > Build.VERSION_CODES.M) {

                    var pictureUrl: Uri? = null
                    // With no context, pictureUrl stays null and cropImage receives null.
                    if (context != null)

                        pictureUrl = FileProvider.getUriForFile(context as Context, requireContext().applicationContext.packageName + ".provider", pictureFile)

                    cropImage(pictureUrl)

                } else {

                    cropImage(Uri.fromFile(pictureFile))
                }
            } else {
                // When no local file exists, the picked Uri goes to the crop activity unchanged.
                cropImage(data.data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This returns the Uri string of a temporary copy of the image, or null when the Uri has no
     * authority or cannot be opened.
     */
    private fun getImageUrlWithAuthority(context: Context, uri: Uri): String? {
        var inputStream: InputStream? = null
        if (uri.authority != null) {
            try {

                inputStream = context.contentResolver.openInputStream(uri)
                val bmp = BitmapFactory.decodeStream(inputStream)
                return writeToTempImageAndGetPathUri(context, bmp).toString()

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    // The stream is closed in finally, so it is also closed on the successful
                    // return above.
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return null
    }

    /**
     * This writes the bitmap to a temporary file in the cache directory and returns that file's Uri.
     */
    private fun writeToTempImageAndGetPathUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        // The bitmap is compressed as JPEG at quality 100 into memory before being written.
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // createTempFile adds a unique part between "Title" and ".jpg", so repeated picks do not
        // overwrite each other in the cache directory.
        val tempFile = File.createTempFile("Title", ".jpg", inContext.cacheDir)
        tempFile.writeBytes(bytes.toByteArray())
        return Uri.fromFile(tempFile)
    }

    /**
     * The camera already wrote the photo to the given Uri, so it goes straight to cropping.
     */
    private fun handleCameraResult(cameraPictureUrl: Uri) {
        cropImage(cameraPictureUrl)
    }

    private val cameraUri: Uri?
        get() {
            return cameraUrl
        }

    /**
     * The crop request code routes the result back to onActivityResult, where imageFile is set.
     */
    private fun cropImage(sourceImage: Uri?) {
        val context = getContext()
        startActivityForResult(
                context?.let {
                    CropImage.activity(sourceImage)
                            .setAspectRatio(ASPECT_X, ASPECT_Y)
                            .getIntent(it)
                },
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
        )
    }

    /**
     * Hides the progress dialog first. The toast is shown only while the fragment is attached to
     * an activity.
     */
    private fun showRequestError() {
        setProgressDialogHide()
        activity?.let { Toast.makeText(it, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show() }
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Acts on key release only, so one back press logs one event rather than two.
        if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    onBackButtonPressed()
                }
            }
        }
        // Returning false leaves the key unconsumed, so the default back handling still runs.
        return false
    }

    /**
     * Only logs the onboarding back-button analytics event. Navigation is left to the default back
     * handling.
     */
    fun onBackButtonPressed(){
        val bundle = Bundle()
        bundle.putString(AppConstants.FirEventKey.screenName,AppConstants.FirEventScreen.uploadPicture)
        val userAccountInfo : UserAccountInfoModel? = getUserPreferenceAccountInfo()
        if(userAccountInfo != null){
            bundle.putString(AppConstants.FirEventKey.userId,getUserPreferenceAccountInfo()?.data?.user_id  )
        }
        FirebaseUtils.addFirebaseEvent(activity,AppConstants.FirEventName.onbordingBackBtn,bundle)

    }

}
