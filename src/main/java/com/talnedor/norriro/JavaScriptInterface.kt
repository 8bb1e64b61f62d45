/*
 * Carries an image from a blob: URL in the page into the shared image collection. The companion's
 * javascript: URL fetches the blob and passes it as a data URL to getBase64FromBlobData. That
 * method decodes and saves it on the calling thread, then posts the Uri, or null, to
 * DownloadedPath on the main thread.
 */
package com.talnedor.norriro

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

/**
 * The page reaches this object as window.Android. It saves the image data of a blob: URL and
 * reports the saved file through DownloadedPath.
 */
class JavaScriptInterface(private val context: Context, private val downloadedPath: DownloadedPath) {

    interface DownloadedPath {
        fun onFileDownloadedPath(path: Uri?)
    }

    /**
     * Called by the page with a data URL. The Uri, or null when nothing was saved, is handed on
     * the main thread, as the page calls this on its own thread.
     */
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        val path = saveImage(base64Data)
        ContextCompat.getMainExecutor(context).execute {
            downloadedPath.onFileDownloadedPath(path)
        }
    }

    private fun saveImage(base64Data: String): Uri? {
        return try {
            // Keeps only what follows the first comma, so "data:image/png;base64,xyz" decodes
            // "xyz"; a string without a comma is decoded whole.
            val bytes = Base64.decode(base64Data.substringAfter(","), Base64.DEFAULT)
            val contentValues = ContentValues().apply {
                // The name always ends in .png and the type is image/png, whatever type the data
                // URL declares.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "norriro_img_${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from Android 10 (Q).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // A null Uri or a null stream returns null; a failing write is caught below.
            uri?.let { resolver.openOutputStream(it) }?.use { it.write(bytes) } ?: return null
            uri
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        /**
         * A script that reads the blob in the page and hands it to getBase64FromBlobData as a
         * data URL.
         */
        fun getBase64StringFromBlobUrl(blobUrl: String): String {
            // Only a 200 response is read; any other status, or a failed request, never calls back
            // into Kotlin, so DownloadedPath hears nothing.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "if (this.status == 200) {" +
                    "var reader = new FileReader();" +
                    "reader.onloadend = function() { Android.getBase64FromBlobData(reader.result); };" +
                    "reader.readAsDataURL(this.response);" +
                    "}" +
                    "};" +
                    "xhr.send();"
        }
    }
}
