/*
 * Lets the user pick up to five cropped images, caption each one, upload them one at a time to an
 * S3 bucket and then post the collected URLs and captions as a story. Three lists, imageUris,
 * imagesFileList and storyTexts, hold one entry per image at matching indices, and
 * currentSelectedPosition picks the image shown large with its caption in the text field.
 * addImagestoView rebuilds the thumbnail strip from those lists after every change. Send saves the
 * current caption and logs an analytics event. uploadImages then empties the lists from the front
 * into addStoriesList, and addStory posts that list and closes the screen on success.
 */
package com.torbefen.stories

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.torbefen.R
import com.torbefen.base.BaseActivity
import com.torbefen.firebasechat.FirebaseUtils
import com.torbefen.utils.AppConstants
import com.torbefen.utils.AppConstants.FirEventKey
import com.torbefen.utils.AppConstants.FirEventName
import com.torbefen.utils.AppConstants.FirEventScreen
import com.torbefen.utils.S3TransferUtil
import com.torbefen.utils.SharedPrefsUtils
import com.torbefen.utils.UtilFunctions
import com.torbefen.utils.imagecropper.ChoosePhoto
import com.torbefen.utils.retrofit.ApiHandler
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.theartofdev.edmodo.cropper.CropImage
import jp.wasabeef.picasso.transformations.BlurTransformation
import kotlinx.android.synthetic.main.activity_add_story.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class AddStoryActivity : BaseActivity() {
    /**
     * Cropped image files waiting to upload, in strip order; index i belongs with imageUris[i] and
     * storyTexts[i].
     */
    var imagesFileList = ArrayList<File>()
    private val imageUris = ArrayList<Uri>()
    /**
     * Index of the image shown large; the delete, upload and tap handlers shift it so it keeps
     * pointing at an existing entry, and it stays 0 when the lists are empty.
     */
    var currentSelectedPosition = 0
    /**
     * Replaced on each tap of the add tile; whichever instance is present when results arrive
     * handles them in onActivityResult and onRequestPermissionsResult.
     */
    private var choosePhoto: ChoosePhoto? = null
    /**
     * One caption per image; the text field holds only the selected image's caption, so it is
     * written back here before the selection changes, before another pick and before sending.
     */
    val storyTexts = ArrayList<String>()
    var util: S3TransferUtil? = null
    private var transferUtility: TransferUtility? = null
    /**
     * Filled one entry per finished upload and sent whole by addStory.
     */
    val addStoriesList = ArrayList<AddStoryModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_story)
        util = S3TransferUtil()
        // Uploads go to the story bucket, each under a random UUID key chosen in uploadImages.
        transferUtility = util!!.getTransferUtility(this, ApiHandler.storyBucketName)

        setVectorIcons()
        addImagestoView()
        choosePhoto = ChoosePhoto(this, null, false)

        fb_add_story.setOnClickListener {
            // With no images there is no slot at currentSelectedPosition, and writing to it would
            // throw.
            if (storyTexts.isNotEmpty()){
                val caption = et_story_text.text.toString()
                storyTexts[currentSelectedPosition] = caption.trim()
            }
            setAnalytics()
            uploadImages()
        }
    }

    private fun setVectorIcons() {
        fb_add_story.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_send_vector))
    }

    private fun addImagestoView() {
        // The strip is rebuilt from scratch on every call, and the large preview is cleared so an
        // empty list shows no image.
        ll_images.removeAllViews()
        iv_added_image.setImageURI(null)
        var size = 0
        // One thumbnail per picked image; size counts them for the add-tile check below.
        imageUris.forEachIndexed { position, imageUri ->
            size++
            val view = LayoutInflater.from(this).inflate(R.layout.story_images_layout, null, false)
            // Width 0 with weight 1 makes every tile share the row equally.
            view.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            view.findViewById<AppCompatImageView>(R.id.iv_story).setImageURI(imageUri)
            // The plus icon is hidden on image tiles; only the trailing add tile shows it.
            view.findViewById<AppCompatImageView>(R.id.iv_story_add).visibility = View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_story_add).setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_add_plus))
            view.findViewById<AppCompatImageView>(R.id.iv_delete).setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_clear))

            // The selected tile fills the large preview, loads its caption into the text field and
            // gets a blurred copy as the preview's background.
            if (position == currentSelectedPosition) {
                iv_added_image.setImageURI(imageUri)
                et_story_text.setText(storyTexts[currentSelectedPosition])
                try {
                    // Any IllegalArgumentException thrown by the load is caught and dropped, which
                    // leaves the preview without the blurred background.
                    Picasso.get().load(imageUri).transform(BlurTransformation(view.context)).into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            iv_added_image.background = BitmapDrawable(view.context.resources, bitmap)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    })
                }
                catch (e: IllegalArgumentException){}
                view.findViewById<AppCompatImageView>(R.id.iv_story).background = ContextCompat.getDrawable(view.context, R.drawable.background_button_transparent)
            } else {
                view.findViewById<AppCompatImageView>(R.id.iv_story).background = null
            }

            // Removes this image from the lists and keeps the selection on the same image where
            // possible: with four images and 2 selected, deleting 1 makes the selection 1;
            // deleting the selected image resets it to 0.
            view.findViewById<AppCompatImageView>(R.id.iv_delete).setOnClickListener {
                if (imagesFileList.size > 0) {
                    storyTexts.removeAt(position)
                    imagesFileList.removeAt(imageUris.indexOf(imageUri))
                    if (position == currentSelectedPosition) currentSelectedPosition = 0
                    else if (position < currentSelectedPosition) currentSelectedPosition--
                }
                // imageUris is trimmed even when imagesFileList is already empty.
                imageUris.remove(imageUri)
                addImagestoView()
            }

            // Saves the old selection's caption before switching, because the rebuild that follows
            // reloads the text field from storyTexts.
            view.findViewById<AppCompatImageView>(R.id.iv_story).setOnClickListener {
                val caption = et_story_text.text.toString()
                storyTexts[currentSelectedPosition] = caption.trim()
                currentSelectedPosition = position
                addImagestoView()
            }
            ll_images.addView(view)
        }
        // The add tile is shown only while fewer than five images exist, which caps a story at
        // five.
        if (size < 5) {
            val view = LayoutInflater.from(this).inflate(R.layout.story_images_layout, null, false)
            view.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            view.setPadding(20, 20, 20, 20)
            view.findViewById<AppCompatImageView>(R.id.iv_delete).visibility = View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_story).visibility = View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_story_add).setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_add_plus))
            view.findViewById<AppCompatImageView>(R.id.iv_delete).setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_clear))
            // The new image's entries are appended later, in onActivityResult, once cropping
            // finishes.
            view.setOnClickListener {
                if (storyTexts.isNotEmpty()){
                    val caption = et_story_text.text.toString()
                    storyTexts[currentSelectedPosition] = caption.trim()
                }
                choosePhoto = ChoosePhoto(this, null, false)
            }
            ll_images.addView(view)
        }
    }

    /**
     * Uploads one file at a time. Each completed upload drops the head of imagesFileList,
     * storyTexts and imageUris and recurses, so index 0 is always the next file with its own caption. With no
     * files left, or none picked, the story is posted.
     */
    fun uploadImages(){
        if (imagesFileList.size > 0) {
            setProgressDialogShow()
            // The same random string is both the S3 key and the suffix of the URL stored in the
            // model.
            val s = UUID.randomUUID().toString()
            val uploadObserver = transferUtility?.upload(s, imagesFileList[0])
            uploadObserver?.setTransferListener(object : TransferListener {

                override fun onStateChanged(id: Int, state: TransferState) {
                    // Only COMPLETED moves on; other states are ignored, so progress is driven
                    // entirely by completions.
                    if (TransferState.COMPLETED == state) {
                        val imageUrl = ApiHandler.awsUploadStoryUrl + s
                        val imageModel = AddStoryModel()
                        imageModel.image_url = imageUrl
                        imageModel.text = if (storyTexts.isNotEmpty()) {
                            val storyText = storyTexts[0]
                            storyTexts.removeAt(0)
                            storyText
                        } else ""
                        addStoriesList.add(imageModel)
                        imagesFileList.removeAt(0)
                        imageUris.removeAt(0)
                        // The head was just removed, so the selection moves down by one to stay on
                        // the same image, for example 2 becomes 1; at 0 it keeps pointing at the
                        // new head.
                        if (currentSelectedPosition > 0) currentSelectedPosition--
                        addImagestoView()
                        uploadImages()
                    }
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    // Example: 512 of 2048 bytes gives 25; a bytesTotal of 0 gives NaN or
                    // Infinity, which toInt turns into 0 or Int.MAX_VALUE.
                    val percentage = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
                    Log.d("YourActivity", "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%")
                }

                // The failed file stays at the head of the lists and finished ones remain in
                // addStoriesList, so pressing send again resumes from the failed image.
                override fun onError(id: Int, ex: Exception) {
                    setProgressDialogHide()
                    Log.e("Error upload", ex.localizedMessage)
                    Toast.makeText(this@AddStoryActivity, R.string.request_failed, Toast.LENGTH_SHORT).show()
                }
            })
        }
        else {
            addStory()
        }
    }

    private fun addStory() {
        val storyService = ApiHandler.getApiService()

        setProgressDialogShow()
        // The coroutine runs on the main thread and suspends at await without blocking the UI;
        // GlobalScope does not tie it to this activity's lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
            val request = storyService.addStoryApi(SharedPrefsUtils.getStringPreference(AppConstants.TOKEN), addStoriesList)
            try {
                val response = request.await()
                setProgressDialogHide()
                // Only code 200 with status true closes the screen; any other response just hides
                // the dialog and leaves the activity open.
                if (response.code == 200 && response.status) {
                    finish()
                }
            } catch (e: Throwable) {
                setProgressDialogHide()
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // A gallery pick comes back with a data URI; otherwise the result is treated as a
            // camera capture stored at choosePhoto's cameraUri.
            if (requestCode == ChoosePhoto.CHOOSE_PHOTO_INTENT) {
                if (data != null && data.data != null) {
                    choosePhoto?.handleGalleryResult(data)
                }
                else choosePhoto?.handleCameraResult(choosePhoto?.cameraUri)
            }
            // result of the image cropper
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
                // Appends to all three lists together, with an empty caption, so their indices
                // stay aligned; a null path makes the !! throw.
                val resultUri = CropImage.getActivityResult(data).uri
                val imgFile = File(resultUri.path!!)
                imageUris.add(resultUri)
                imagesFileList.add(imgFile)
                storyTexts.add("")
                addImagestoView()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When the camera permission is granted, the chooser dialog is shown again.
        if (requestCode == ChoosePhoto.SELECT_PICTURE_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhoto?.showAlertDialog()
            }
        }
    }

    private fun setAnalytics() {
        val bundle = Bundle()
        bundle.putString(FirEventKey.screenName, FirEventScreen.addStoryScreen)
        // The user id is added only when account info exists.
        if (UtilFunctions.getUserPreferenceAccountInfo() != null) {
            bundle.putString(FirEventKey.userId, UtilFunctions.getUserPreferenceAccountInfo()?.data?.user_id)
        }
        FirebaseUtils.addFirebaseEvent(this, FirEventName.addStoryBtn, bundle)
    }

}
