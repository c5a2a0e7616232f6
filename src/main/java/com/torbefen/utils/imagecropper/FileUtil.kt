package com.torbefen.utils.imagecropper

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Temp image files and their FileProvider uris (authority "<package>.provider").
 */
class FileUtil private constructor(private val context: Context?) {

    fun createImageTempFile(dir: File): File {
        dir.mkdirs()
        return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", dir)
    }

    /**
     * A new file in the app's own Pictures folder, for the camera to write into. Null without a
     * context.
     */
    fun createImageUri(): Uri? {
        val ctx = context ?: return null
        val file = createImageTempFile(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.cacheDir)
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", file)
    }

    companion object {
        private var instance: FileUtil? = null

        fun getInstance(context: Context?): FileUtil {
            if (instance == null) instance = FileUtil(context?.applicationContext)
            return instance!!
        }

        /**
         * The file path behind a file uri or a MediaStore uri, or null when none is known.
         */
        fun getRealPathFromURI(context: Context?, uri: Uri?): String? {
            if (context == null || uri == null) return null
            if (uri.scheme == "file") return uri.path
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                val index = it.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0 && it.moveToFirst()) return it.getString(index)
            }
            return null
        }
    }
}
