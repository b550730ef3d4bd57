package ge.vlad.vladsupermarket

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

/**
 * Picks an image from the gallery or the camera. A camera app writes its photo to one capture
 * file in the cache, shared through the manifest's FileProvider.
 */
object XCamera {

    /**
     * A chooser over picking an image and, with withCamera, each camera app.
     */
    fun getPickImageChooserIntent(activity: Activity, withCamera: Boolean): Intent {
        val cameraIntents = ArrayList<Intent>()
        if (withCamera) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            for (info in activity.packageManager.queryIntentActivities(captureIntent, 0)) {
                cameraIntents.add(Intent(captureIntent).apply {
                    setPackage(info.activityInfo.packageName)
                    putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(activity))
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                })
            }
        }
        val pickIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        return Intent.createChooser(pickIntent, null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
    }

    /**
     * The capture file's uri when the result came from the camera, else the picked image's uri.
     */
    fun getPickImageResultUri(data: Intent?, activity: Activity): Uri? {
        if (data?.data == null || data.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            return getCaptureImageOutputUri(activity)
        }
        return data.data
    }

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping its ratio.
     */
    fun getResizedBitmap(bitmap: Bitmap, maxSize: Int): Bitmap? {
        val ratio = bitmap.width.toFloat() / bitmap.height
        return if (ratio > 1) {
            Bitmap.createScaledBitmap(bitmap, maxSize, (maxSize / ratio).toInt(), true)
        } else {
            Bitmap.createScaledBitmap(bitmap, (maxSize * ratio).toInt(), maxSize, true)
        }
    }

    private fun getCaptureImageOutputUri(activity: Activity): Uri {
        return FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider",
            File(activity.cacheDir, "capture.jpg"))
    }
}
