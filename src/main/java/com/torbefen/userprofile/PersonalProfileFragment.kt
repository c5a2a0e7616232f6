/*
 * Shows and edits the signed-in user's personal profile. The form is filled from the cached
 * account info, and gender, languages, nationality and interests are picked in dialogs whose
 * results come back through the listener callbacks. A photo goes through the chooser, an optional
 * permission request and the crop activity, then waits in imageFile. On submit that file is first
 * uploaded to S3, and only a COMPLETED transfer stores its URL and calls callAccountInfoAPI. A
 * successful save then reloads the account with getUserAccountInfo, and both coroutines share
 * accountInfoJob, which onDestroy cancels.
 */
package com.torbefen.userprofile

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
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.torbefen.R
import com.torbefen.base.BaseFragment
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.onboarding.dialogs.CountryDialogFragment
import com.torbefen.onboarding.dialogs.GenderDialogFragment
import com.torbefen.onboarding.dialogs.LanguageDialogFragment
import com.torbefen.userprofile.model.AccountRequestModel
import com.torbefen.userprofile.model.Data
import com.torbefen.userprofile.model.UserAccountInfoModel
import com.torbefen.utils.AppConstants
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.dialogUtils.ProfileSectionDialogFragment
import com.torbefen.utils.imagecropper.ChoosePhoto
import com.torbefen.utils.imagecropper.FileUtil
import com.torbefen.utils.imagecropper.PermissionUtil
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_profile_personal.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Registered as target fragment of the four dropdown dialogs, so each dialog reports its picks
 * through one of the onFinish callbacks below.
 */
class PersonalProfileFragment : BaseFragment(), CountryDialogFragment.DropdownDialogListener,
    LanguageDialogFragment.DropdownDialogListener,
    ProfileSectionDialogFragment.DropdownDialogListener, GenderDialogFragment.DropdownDialogListener {

    /**
     * Country ids from the latest nationality pick, joined with a trailing comma (for example
     * "12,40,"). They are handed back to CountryDialogFragment under ALL_ITEMS the next time it
     * opens.
     */
    var countryIdList: String? = ""
    /**
     * Set only from a successful crop result; when non-null, submit uploads it before saving.
     */
    var imageFile: File? = null
    /**
     * Built in initView for ApiHandler.accommodationBucketName. If it is null, uploadProfileImage
     * gets no observer and falls back to a plain save.
     */
    private var transferUtility: TransferUtility? = null
    var util: S3TransferUtil? = null
    /**
     * Output URI handed to the camera in showAlertDialog. It must outlive the chooser, because a
     * camera result usually comes back without a data URI.
     */
    private var cameraUrl: Uri? = null
    private var cropPictureUrl: Uri? = null
    /**
     * Read once when the fragment is constructed; handleGalleryResult compares it against 23.
     */
    private var currentAndroidDeviceVersion = Build.VERSION.SDK_INT

    /**
     * Square 1:1 crop ratio passed to the cropper in cropImage.
     */
    private val ASPECT_X = 1
    private val ASPECT_Y = 1
    /**
     * Empty until an S3 upload completes. callAccountInfoAPI sends it as the image only when it is
     * non-empty.
     */
    var userImageURL = ""
    /**
     * Holds only the most recently launched request, so a reload started by a save replaces the
     * save's job here.
     */
    private var accountInfoJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_personal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVectorIcon()
        initView()
    }

    /**
     * Cancels whichever account request is still pending so its callbacks do not run after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        accountInfoJob?.cancel()
        super.onDestroy()
    }

    private fun setVectorIcon() {
        edt_firstname.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_name) },
            null,
            null,
            null
        )
        edt_lastname.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_name) },
            null,
            null,
            null
        )
        tv_nationality.setCompoundDrawablesWithIntrinsicBounds(
            context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_pincode) },
            null,
            null,
            null
        )
    }

    /**
     * Fills the form from the cached account and wires all click listeners. It runs from
     * onViewCreated, so the synthetic view references are already bound.
     */
    private fun initView() {
        util = S3TransferUtil()
        transferUtility = util?.getTransferUtility(context, ApiHandler.accommodationBucketName)

        val userPreferenceAccountInfo = getUserPreferenceAccountInfo()
        edt_firstname.setText(userPreferenceAccountInfo?.data?.first_name)
        edt_lastname.setText(userPreferenceAccountInfo?.data?.last_name)
        edt_gender.setText(userPreferenceAccountInfo?.data?.sex)
        // An age of 0 is shown as blank, as is a missing age; 27 is shown as "27".
        edt_age.setText(
            if (userPreferenceAccountInfo?.data?.age == 0) "" else userPreferenceAccountInfo?.data?.age?.toString() ?: ""
        )
        tv_nationality.setText(userPreferenceAccountInfo?.data?.origin)
        // Lists are joined with ", ", for example [English, Hindi] becomes "English, Hindi".
        // callAccountInfoAPI later splits on "," and trims each part to rebuild them.
        tv_languages.setText(userPreferenceAccountInfo?.data?.languages?.let { TextUtils.join(", ", it) })
        edt_interest.setText(userPreferenceAccountInfo?.data?.interests?.let { TextUtils.join(", ", it) })
        edt_about.setText(userPreferenceAccountInfo?.data?.about)

        // A missing first or last name becomes an empty string, so two missing names leave a
        // single space.
        tv_username.text = "${userPreferenceAccountInfo?.data?.first_name ?: ""} ${userPreferenceAccountInfo?.data?.last_name ?: ""}"

        // Picasso rejects an empty path with IllegalArgumentException. It is caught here so the
        // view keeps its current drawable.
        try {
            Picasso.get().load(userPreferenceAccountInfo?.data?.image).error(R.drawable.blank_profile_hi)
                .placeholder(R.drawable.blank_profile_hi)
                .resize(150, 150)
                .centerCrop().into(profile_image)
        } catch (e: IllegalArgumentException) {
        }

        profile_image.setOnClickListener {
            PermissionUtil().run {
                // When checkMarshMellowPermission is true, both permission sets must already be
                // granted. Otherwise a camera permission request is sent and answered in
                // onRequestPermissionsResult under SELECT_PICTURE_CAMERA.
                if (checkMarshMellowPermission()) {
                    if (verifyPermissions(context, cameraPermissions) && verifyPermissions(context, galleryPermissions)) {
                        showAlertDialog()
                    } else {
                        requestPermissions(
                            cameraPermissions,
                            ChoosePhoto.SELECT_PICTURE_CAMERA
                        )
                    }
                } else {
                    showAlertDialog()
                }
            }
        }

        edt_gender.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_GENDER,
                edt_gender.text.toString(), false, false
            )
            // The three gender options are built from string resources, so they follow the app's
            // language.
            val tempList = ArrayList<String>()
            tempList.add(resources.getString(R.string.male))
            tempList.add(resources.getString(R.string.female))
            tempList.add(resources.getString(R.string.gender_not_disclosed))
            // The cast is unchecked and erased at runtime, so the list still holds Strings.
            @Suppress("UNCHECKED_CAST")
            bundle.putParcelableArrayList(AppConstants.ALL_ITEMS, tempList as ArrayList<Parcelable>)
            val newFragment = GenderDialogFragment()
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            newFragment.arguments = bundle
            // Target fragment 0 lets the dialog call onFinishGenderSelection on this fragment.
            newFragment.setTargetFragment(this, 0)
            newFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        tv_languages.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_LANGUAGES,
                tv_languages.text.toString(), true, false
            )
            val newFragment = LanguageDialogFragment()
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            newFragment.arguments = bundle
            newFragment.setTargetFragment(this, 0)
            newFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        tv_nationality.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_COUNTRY,
                tv_nationality.text.toString(), false, false
            )
            // Passes the previously chosen country ids so the dialog can show them as already
            // selected.
            bundle.putString(AppConstants.ALL_ITEMS, countryIdList)
            bundle.putString(AppConstants.COUNTRY_TYPE, AppConstants.COUNTRY_TYPE_NATIONALITY)
            val newFragment = CountryDialogFragment()
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            newFragment.arguments = bundle
            newFragment.setTargetFragment(this, 0)
            newFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        edt_interest.setOnClickListener {
            val bundle = UtilFunctions.getFragmentBundles(
                AppConstants.OPTION_INTEREST,
                edt_interest.text.toString(), true, false
            )
            val newFragment = ProfileSectionDialogFragment()
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
            newFragment.arguments = bundle
            newFragment.setTargetFragment(this, 0)
            newFragment.show(requireActivity().supportFragmentManager, "add_dropdown_dialog")
        }

        // With a cropped image the save waits for the upload; otherwise it starts at once. The
        // submit analytics event is logged in both cases, right after the request starts, not
        // after it finishes.
        btn_submit.setOnClickListener {
            if (imageFile != null) {
                FirebaseUtils.setAnalytics(context,AppConstants.FirEventName.profileImageChagne,AppConstants.FirEventScreen.profile)
                uploadProfileImage()
            } else {
                callAccountInfoAPI()
            }
            FirebaseUtils.setAnalytics(context,AppConstants.FirEventName.profileSubmit,AppConstants.FirEventScreen.profile)

        }
    }

    /**
     * Joins the chosen keys with commas and drops the final comma, for example {"Music","Art"}
     * gives "Music,Art". The order follows HashMap iteration, not the order of picking. An empty
     * selection leaves the field unchanged.
     */
    override fun onFinishSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (selectedItemSet.size > 0) {
            var selectedItem = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedItem = "$selectedItem$key,"
            }
            edt_interest.text = selectedItem.substring(0, selectedItem.length - 1)
        }
    }

    /**
     * Applies only when the dialog reports OPTION_COUNTRY. The names go to the view, and the
     * matching country ids are rebuilt into countryIdList in the same iteration order.
     */
    override fun onFinishSelectionCountry(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (selectedItemSet.size > 0 && clickedItem == AppConstants.OPTION_COUNTRY) {
            var selectedItem = ""
            countryIdList = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedItem = "$selectedItem$key,"
                countryIdList = "$countryIdList${value.country_id},"
            }
            tv_nationality.text = selectedItem.substring(0, selectedItem.length - 1)
        }
    }

    /**
     * Same comma join as onFinishSelection, written to the languages field.
     */
    override fun onFinishSelectionLanguage(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (selectedItemSet.size > 0) {
            var selectedItem = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedItem = "$selectedItem$key,"
            }
            tv_languages.text = selectedItem.substring(0, selectedItem.length - 1)
        }
    }

    override fun onFinishGenderSelection(selectedItemSet: HashMap<String, Data>, clickedItem: String?) {
        if (selectedItemSet.size > 0) {
            var selectedItem = ""
            for ((key, value) in selectedItemSet) {
                println("$key = $value")
                selectedItem = "$selectedItem$key,"
            }
            // edt_gender's text is set through an Editable here, not from a plain String as in the
            // other callbacks.
            edt_gender.text = Editable.Factory.getInstance().newEditable(selectedItem.substring(0, selectedItem.length - 1))

        }
    }


    /**
     * Builds the request from the current form text and posts it with the stored token. On a 200
     * response it calls getUserAccountInfo to refresh the cache. Every outcome hides the progress
     * dialog shown at the start.
     */
    private fun callAccountInfoAPI() {
        setProgressDialogShow()
        val requestModel = AccountRequestModel()
        requestModel.first_name = edt_firstname.text.toString().trim()
        requestModel.last_name = edt_lastname.text.toString().trim()
        requestModel.sex = edt_gender.text.toString().trim()
        // Age is sent only when the field is non-blank; otherwise it stays at
        // AccountRequestModel's default.
        if(edt_age.text.toString().trim().isNotEmpty()){
            requestModel.age = edt_age.text.toString().trim().toInt()
        }

        requestModel.origin = tv_nationality.text.toString().trim()
        // "English, Hindi" splits into ["English", " Hindi"] and is trimmed to ["English",
        // "Hindi"]. An empty field yields a list with one empty string.
        requestModel.languages = tv_languages.text.trim().split(",").map {
            it.trim()//remove whitespace from each word
        }.toCollection(ArrayList())
        requestModel.interests = edt_interest.text.trim().split(",").map {
            it.trim()//remove whitespace from each word
        }.toCollection(ArrayList())
        requestModel.about = edt_about.text.toString().trim()

        // A previous image is not resent here; the image is set only after an upload in this
        // fragment has completed.
        if (userImageURL.isNotEmpty()) {
            requestModel.image = userImageURL
        }

        val apiService = ApiHandler.getApiService()
        // Runs on the main dispatcher, so await suspends without blocking, and the views and
        // dialog can be touched directly afterwards.
        accountInfoJob = GlobalScope.launch(Dispatchers.Main) {
            val request = apiService.setAccountInfo(
                SharedPrefsUtils.getStringPreference(AppConstants.TOKEN),
                requestModel
            )
            try {
                val response = request.await()
                setProgressDialogHide()
                // A response with any other code only hides the dialog, with no message to the
                // user.
                if (response.code == 200) {
                    getUserAccountInfo()
                }
            } catch (e: HttpException) {

                setProgressDialogHide()

            } catch (e: Throwable) {

                setProgressDialogHide()

            }
        }
    }

    /**
     * Fetches the account with the stored token. On a 200 it writes the response to preferences
     * through saveToUserPreferenceAccountInfo and shows "Profile Updated". The toast needs the
     * activity to still be attached.
     */
    fun getUserAccountInfo() {
        setProgressDialogShow()

        ApiHandler.getApiService().run {
            accountInfoJob = GlobalScope.launch(Dispatchers.Main) {
                val request = getAccountInfo(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN))
                try {
                    val response = request.await()
                    setProgressDialogHide()
                    if (response.code == 200) {
                        saveToUserPreferenceAccountInfo(response)
                        activity?.let { Toast.makeText(it, "Profile Updated", Toast.LENGTH_SHORT).show() }
                    }
                } catch (e: HttpException) {
                    setProgressDialogHide()

                } catch (e: Throwable) {
                    setProgressDialogHide()
                }

            }
        }
    }

    /**
     * Uploads imageFile under the user's id as the S3 key, or under a random UUID when no id is
     * cached. A new file for the same user therefore goes to the same key.
     */
    private fun uploadProfileImage() {
        imageFile?.let {

            setProgressDialogShow()
            val userPreferenceAccountInfo = getUserPreferenceAccountInfo()
            val uniqueId : String = userPreferenceAccountInfo?.data?.user_id?:UUID.randomUUID().toString()
            // The result is null when transferUtility is null. The let block then evaluates to
            // null and the elvis branch below runs a plain save, with the progress dialog already
            // shown.
            val uploadObserver: TransferObserver? = transferUtility?.upload(
                uniqueId,
                it
            )// Attach a listener to the observer
            uploadObserver?.setTransferListener(object : TransferListener {

                override fun onStateChanged(id: Int, state: TransferState) {
                    // Only COMPLETED triggers the save. Other states are ignored, and onError hides the
                    // progress dialog and shows a message, so no account call follows a failed upload.
                    if (TransferState.COMPLETED == state) {

                        // The public URL is the upload base URL plus the key, for example base +
                        // "42" for user 42.
                        userImageURL = ApiHandler.awsUploadAccommodationUrl + uniqueId
                        callAccountInfoAPI()
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // Example: 512 of 2048 bytes gives 0.25 * 100 = 25 percent. This value is only
                    // logged.
                    val percentage = (bytesCurrent.toFloat() / bytesTotal.toFloat() * 100).toInt()
                    //Log the upload progress
                    Log.d(
                        "YourActivity",
                        "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%"
                    )
                }

                override fun onError(id: Int, ex: java.lang.Exception) {
                    setProgressDialogHide()
                    Log.e("Error upload", ex.localizedMessage)
                    activity?.let { Toast.makeText(it, R.string.request_failed, Toast.LENGTH_SHORT).show() }
                }
            })
        } ?: kotlin.run { callAccountInfoAPI() }
    }

    /**
     * Only RESULT_OK results are handled. A chooser result with a data URI came from the gallery;
     * one without is treated as the camera having written to cameraUrl. The crop result's file
     * path becomes imageFile and is previewed at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ChoosePhoto.CHOOSE_PHOTO_INTENT) {
                if (data != null && data.data != null) {
                    handleGalleryResult(data)
                } else {
                    getCameraUri()?.let {
                        handleCameraResult(it)
                    }
                }

            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val cropResultUri = CropImage.getActivityResult(data).uri
                imageFile = File(cropResultUri.path)
                profile_image.setImageURI(cropResultUri)

            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == ChoosePhoto.SELECT_PICTURE_CAMERA) {
            // Both the first and second results must be granted before the chooser opens.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showAlertDialog()
            } else {
                Toast.makeText(activity, "Permission denied to access your camera.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens a chooser with the gallery picker as the main intent and camera capture as an extra
     * initial intent. cameraUrl is created first so the camera's output location is known when the
     * result arrives.
     */
    private fun showAlertDialog() {
        val pickPhotoIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickPhotoIntent.type = "image/*"

        cameraUrl = FileUtil.getInstance(context).createImageUri()

        //Camera start
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // With EXTRA_OUTPUT the camera writes the full image to cameraUrl, which is why
        // onActivityResult reads cameraUrl and not the returned data.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUrl)
        val additionalIntents = arrayOf(captureIntent)
        //Camera end

        val chooserIntent = Intent.createChooser(pickPhotoIntent, "Choose photo")
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            additionalIntents
        )
        startActivityForResult(
            chooserIntent,
            ChoosePhoto.CHOOSE_PHOTO_INTENT
        )
    }

    /**
     * Turns a gallery URI into a source for the cropper. It tries a filesystem path first, then a
     * copy made through the content resolver. If neither gives an existing file, the original URI
     * is passed on. Any exception is printed and no crop starts.
     */
    private fun handleGalleryResult(data: Intent) {
        try {
            cropPictureUrl = Uri.fromFile(
                FileUtil.getInstance(context)
                    .createImageTempFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
            )
            var realPath: String? = FileUtil.getRealPathFromURI(context, data.data)
            if (realPath == null) {
                realPath =
                    context?.let { ctx -> data.data?.let { getImageUrlWithAuthority(ctx, it) } }
            }
            val file = File(realPath ?: "")
            if (file.exists()) {
                // Above API 23 the file is exposed through FileProvider with authority packageName
                // + ".provider"; older devices get a plain file URI.
                if (currentAndroidDeviceVersion > 23) {
                    val apkURI = context?.let {
                        FileProvider.getUriForFile(
                            it,
                            it.applicationContext.packageName + ".provider", file
                        )
                    }
                    cropImage(apkURI)
                } else {
                    cropImage(Uri.fromFile(file))
                }
            } else {
                cropImage(data.data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null for URIs with no authority. Otherwise the image is decoded and written to a
     * temporary file in the cache directory, and that file's URI is returned as a string.
     */
    private fun getImageUrlWithAuthority(context: Context, uri: Uri): String? {
        if (uri.authority == null) return null
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            val bmp = BitmapFactory.decodeStream(inputStream)
            return writeToTempImageAndGetPathUri(context, bmp).toString()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            // The stream is closed even when decoding or writing fails. A close failure is only
            // printed.
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and writes it to a new temp file in the cache
     * directory, named with the "Title" prefix and ".jpg" suffix. It returns that file as a file
     * URI.
     */
    private fun writeToTempImageAndGetPathUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val tempFile = File.createTempFile("Title", ".jpg", inContext.cacheDir)
        tempFile.writeBytes(bytes.toByteArray())
        return Uri.fromFile(tempFile)
    }

    private fun handleCameraResult(cameraPictureUrl: Uri) {
        cropImage(cameraPictureUrl)
    }

    private fun getCameraUri(): Uri? {
        return cameraUrl
    }

    /**
     * Starts the cropper locked to ASPECT_X:ASPECT_Y. Its result returns to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE. Without a context, the intent passed is null.
     */
    private fun cropImage(sourceImage: Uri?) {
        startActivityForResult(
            context?.let { CropImage.activity(sourceImage).setAspectRatio(ASPECT_X, ASPECT_Y).getIntent(it) },
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
        )
    }
}
