package com.torbefen.utils.imagecropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.theartofdev.edmodo.cropper.CropImage

/**
 * Picks a photo from the gallery or the camera and sends it to the cropper. Creating it asks for
 * the permissions or opens the chooser at once. Results come back to the fragment when one is
 * given, else to the activity: CHOOSE_PHOTO_INTENT for the pick, SELECT_PICTURE_CAMERA for the
 * permissions and CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE for the crop. The caller hands the
 * first two back through handleGalleryResult/handleCameraResult and showAlertDialog.
 * squareCrop fixes the crop at 1:1.
 */
class ChoosePhoto(
    private val context: Context?,
    private val fragment: Fragment?,
    private val squareCrop: Boolean
) {
    var cameraUri: Uri? = null

    init {
        val permissionUtil = PermissionUtil()
        if (!permissionUtil.checkMarshMellowPermission() ||
            (permissionUtil.verifyPermissions(context, permissionUtil.cameraPermissions)
                    && permissionUtil.verifyPermissions(context, permissionUtil.galleryPermissions))
        ) {
            showAlertDialog()
        } else if (fragment != null) {
            fragment.requestPermissions(permissionUtil.cameraPermissions, SELECT_PICTURE_CAMERA)
        } else if (context is Activity) {
            ActivityCompat.requestPermissions(context, permissionUtil.cameraPermissions, SELECT_PICTURE_CAMERA)
        }
    }

    /**
     * Opens the gallery chooser with the camera as an extra option. The camera writes to the new
     * cameraUri and returns no data.
     */
    fun showAlertDialog() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"

        cameraUri = FileUtil.getInstance(context).createImageUri()
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)

        val chooserIntent = Intent.createChooser(galleryIntent, "Choose photo")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        if (fragment != null) {
            fragment.startActivityForResult(chooserIntent, CHOOSE_PHOTO_INTENT)
        } else {
            (context as? Activity)?.startActivityForResult(chooserIntent, CHOOSE_PHOTO_INTENT)
        }
    }

    fun handleGalleryResult(data: Intent) {
        cropImage(data.data)
    }

    fun handleCameraResult(uri: Uri?) {
        cropImage(uri)
    }

    private fun cropImage(uri: Uri?) {
        if (uri == null) return
        val builder = CropImage.activity(uri)
        if (squareCrop) builder.setAspectRatio(1, 1)
        if (fragment != null) {
            builder.start(fragment.requireContext(), fragment)
        } else {
            (context as? Activity)?.let { builder.start(it) }
        }
    }

    companion object {
        const val CHOOSE_PHOTO_INTENT = 101
        const val SELECT_PICTURE_CAMERA = 103
    }
}
