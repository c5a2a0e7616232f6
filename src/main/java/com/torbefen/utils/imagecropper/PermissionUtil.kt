package com.torbefen.utils.imagecropper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Runtime permissions for taking or picking a photo. cameraPermissions holds two entries, since
 * callers read both grant results. From Android 13 the image permission replaces storage.
 */
class PermissionUtil {
    val cameraPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    else arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    val galleryPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Runtime permissions exist from Android 6.0 (API 23).
     */
    fun checkMarshMellowPermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * True only when every permission is granted; a null context counts as not granted.
     */
    fun verifyPermissions(context: Context?, permissions: Array<String>): Boolean {
        if (context == null) return false
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
