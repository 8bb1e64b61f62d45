/*
 * Shows the site's account page in an AdvancedWebView, hides parts of each loaded page with
 * injected script, and saves images the page offers for download into shared storage. onCreate
 * works out canvasHeight, sets up the WebView, and wires the popup menu and the download listener.
 * onPageFinished injects script that uses canvasHeight. A download either becomes script from
 * getBase64StringFromBlobUrl, for blob URLs, or is fetched with Coil in getBitmapFromUrl and
 * written by saveMediaToStorage. On Q and above, the saved image is inserted into MediaStore and
 * opened at once; below Q, it is written as a file and offered through a Snackbar. The activity is
 * also passed to JavaScriptInterface as its DownloadedPath listener, so a non-null Uri sent to
 * onFileDownloadedPath gets the same Snackbar.
 */
package com.talnedor.norriro

import android.Manifest.permission.ACCESS_NOTIFICATION_POLICY
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

import com.talnedor.norriro.Constant.Companion.clearCookies
import com.talnedor.norriro.Constant.Companion.isNetworkAvailable
import com.talnedor.norriro.JavaScriptInterface.Companion.getBase64StringFromBlobUrl
import com.google.android.material.snackbar.Snackbar

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_web_view.*
import kotlinx.coroutines.launch

/**
 * Acts as its own popup-menu listener, WebView listener and DownloadedPath receiver, so all of
 * these callbacks run on this one instance.
 */
class MyAccountActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener,
    AdvancedWebView.Listener, JavaScriptInterface.DownloadedPath {
    /**
     * Set true at the end of onCreate and cleared by onResume when there is no network, so later
     * resumes do not stack another dialog until a Retry recreates the activity and onCreate sets
     * it again.
     */
    private var isAlreadyCreated = false
    private lateinit var imageLoader: ImageLoader
    /**
     * All three permission requests use this same code, so their results cannot be told apart by
     * request code.
     */
    private val permissionRequestCode = 11
    /**
     * Holds a CSS height such as "476.66...px", built once in onCreate and read by the script
     * injected in onPageFinished.
     */
    private var canvasHeight: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Fixed base of 220, scaled by the screen's height-to-width ratio, so taller screens get a
        // taller image area.
        val heightDp = 220
        val height = displayMetrics.heightPixels.toFloat()
        val width = displayMetrics.widthPixels.toFloat()
        val aspectRatio = height/width
        print(aspectRatio)
        // For a 2340 by 1080 pixel screen, the ratio is about 2.1667, so 220 times that gives
        // roughly 476.67, stored as "476.66...px".
        canvasHeight = (heightDp * aspectRatio).toString() + "px"
        setContentView(R.layout.activity_web_view)
        imageLoader = Coil.imageLoader(this)

        // Below M, the noInternet view keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isNetworkAvailable(this)) {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.VISIBLE
            }
        }
        // Storage permissions are requested up front, since the download listener only saves when
        // WRITE_EXTERNAL_STORAGE is already granted on M and above.
        requestPhonePermissions()

        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins here are raw pixels, not dp, so the 74 px top gap looks different on screens of
        // different density; these WRAP_CONTENT params replace the layout's own params.
        params.setMargins(0, 74, 0, 0)
        webView.layoutParams = params
        webView.setListener(this, this)
        webView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Registered under the name Android, so scripts running in the page, including ones loaded
        // later with loadUrl, can call into JavaScriptInterface.
        webView.addJavascriptInterface(JavaScriptInterface(this, this), "Android")

        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.loadUrl("https://www.norriro.com/account", true)
        // The download listener is set here, after the first load has been started but before any
        // download can arrive from user action.
        browserSettings()
        menuID.setOnClickListener { openPopup(it) }
        isAlreadyCreated = true
    }


    override fun onResume() {
        super.onResume()
        webView.onResume()
        // onResume also runs right after the first onCreate, so a launch without network shows
        // both the noInternet view and this dialog.
        if (isAlreadyCreated) {
            if (!isNetworkAvailable(this)) {
                isAlreadyCreated = false
                showErrorDialog(
                    "Error",
                    "No internet connection. Please check your connection.",
                    this
                )
            }
        }
    }

    /**
     * The back key first steps back through the WebView history and only falls through to the
     * default handling when there is no page to go back to.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Cancel closes the screen, Settings opens the system settings, and Retry recreates the
     * activity so onCreate runs again and re-checks the network.
     */
    private fun showErrorDialog(title: String, message: String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton("Cancel") { _, _ ->
            this.finish()
        }
        builder.setNeutralButton("Settings") { _, _ ->
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        builder.setPositiveButton("Retry") { _, _ ->
            this.recreate()
        }
        builder.create().show()
    }

    /**
     * Returns true for the two known menu ids; the my-account item is consumed without action, and
     * any other id returns false.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val id = item!!.itemId
        var result = false
        if (id == R.id.action_logout) {
            result = true
            logout()
        } else if (id == R.id.action_my_account) {
            result = true
        }
        return result
    }

    /**
     * Cache, history and cookies are cleared before the reload, so the reloaded page is requested
     * without the old cached content or cookies.
     */
    private fun logout() {
        webView.clearCache(true)
        webView.clearHistory()
        clearCookies(this)
        webView.reload()
    }

    private fun openPopup(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.inflate(R.menu.menu)
        popupMenu.show()
    }


    /**
     * The WebView is paused before, and destroyed before, the activity's own handling of the same
     * lifecycle step.
     */
    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.onDestroy()
        super.onDestroy()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {


    }

    /**
     * Runs after every page load, not just the first. All five statements share one function, so
     * if any class is missing from a page, indexing [0] throws there and the later statements,
     * including the height change, do not run.
     */
    override fun onPageFinished(url: String?) {
        // Hides the site's menu and footers and sizes the image area to the screen
        webView.loadUrl(
            "javascript:(function() { " +
                    "var head = document.getElementsByClassName('menu collapsed')[0].style.display='none'; " +
                    "var head = document.getElementsByClassName('footer')[0].style.display='none'; " +
                    "var head = document.getElementsByClassName('caution discarded')[0].style.display='none'; " +
                    "var head = document.getElementsByClassName('footer-top')[0].style.display='none'; " +
                    "var head = document.getElementsByClassName('edited-image-area')[0].style.height='" + canvasHeight + "'; " +
                    "})()"
        )

    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {

        // Only logs the URL; saving is done by the download listener that browserSettings sets on
        // the WebView.
        Log.d("TAG++++++++", "" + url)


    }

    override fun onExternalPageRequest(url: String?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwarded so the WebView also receives results of activities it started.
        webView.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        // AdvancedWebView returns false when it handled back itself, for example by going back in
        // history, so the activity then stays open.
        if (!webView.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }


    private fun browserSettings() {
        webView.setDownloadListener { url, _, _, _, _ ->
            if (url.contains("blob:")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        webView.loadUrl(getBase64StringFromBlobUrl(url))
                    } else {
                        // When the permission is missing, this download is dropped after the
                        // request, and the user must start it again once permission is granted.
                        requestPhonePermissions()
                    }
                } else {
                    webView.loadUrl(getBase64StringFromBlobUrl(url))
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        getBitmapFromUrl(url)
                    } else {
                        requestPhonePermissions()
                    }
                } else {
                    getBitmapFromUrl(url)
                }
            }
        }
    }

    private fun requestPhonePermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission(
                this,
                READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(READ_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission(
                this,
                ACCESS_NOTIFICATION_POLICY
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    ACCESS_NOTIFICATION_POLICY
                ),
                permissionRequestCode
            )
        }
    }

    /**
     * Runs in lifecycleScope, so the fetch is cancelled if the activity is destroyed. A failed
     * load or a non-bitmap drawable makes the cast throw, and the exception text is shown in a
     * Toast.
     */
    private fun getBitmapFromUrl(bitmapURL: String) = lifecycleScope.launch {
        try {
            val request = ImageRequest.Builder(this@MyAccountActivity)
                .data(bitmapURL)
                .build()

            val result = imageLoader.execute(request).drawable
            val bitmap = (result as BitmapDrawable).bitmap
            // lifecycleScope runs on the main dispatcher, so the PNG encoding and writing in
            // saveMediaToStorage run on the main thread.
            saveMediaToStorage(bitmap)
        } catch (e: Exception) {
            Toast.makeText(this@MyAccountActivity, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun saveMediaToStorage(bitmap: Bitmap) {
        // Environment.DIRECTORY_PICTURES is "Pictures", so this becomes "Pictures/norriro.com",
        // used as the MediaStore relative path on Q and above.
        val directory = Environment.DIRECTORY_PICTURES + "/norriro.com"
        val file = File(directory)
        if (!file.exists()) {
            file.mkdirs()
        }

        // Names look like norriro_img_<millis>.png, so two saves in the same millisecond would get
        // the same name.
        val filename = "norriro_img_${System.currentTimeMillis()}.png"
        var fos: OutputStream? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    // On Q and above, RELATIVE_PATH places the file under Pictures/norriro.com
                    // without direct file access.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
                }
                // insert returns the new row's content Uri, or null if the row could not be
                // created.
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                // This stays null if the insert or the stream open fails, and then the compress
                // step below writes nothing.
                fos = imageUri?.let {
                    resolver.openOutputStream(it)
                }
                fos?.use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }

                // On Q and above, the saved image is opened right away, while the older path only
                // offers it through the Snackbar.
                if (imageUri != null) {
                    openImage(imageUri)
                }
            }
        } else {
            // Below Q, the file goes to a norriro.com folder at the root of external storage
            // rather than under Pictures, and writing there needs the storage permission that
            // browserSettings checks.
            val imageName =
                "norriro_img_" + System.currentTimeMillis() + ".png"
            try {
                val root = Environment.getExternalStorageDirectory().toString()
                Log.i("in save()", "after mkdir")
                val myDir = File("$root/norriro.com")
                if (!myDir.exists()) {
                    myDir.mkdirs()
                }
                val fileImg = File(myDir.absolutePath + "/" + imageName)
                fos = FileOutputStream(fileImg)
                // The bitmap is written before its size is read and the file registered. use
                // closes the stream even if compress throws. PNG is lossless, so the quality value
                // of 100 has no effect.
                fos?.use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // getImageContent reads the file's length, so it has to run after the stream above
                // has been written and closed.
                val values: ContentValues = getImageContent(fileImg)
                val imageUri = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                // The Uri may be null if the MediaStore insert failed.
                showSnack(imageUri)

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds the MediaStore row for a file already written to disk. DISPLAY_NAME uses a different
     * pattern from the on-disk file name, and DATE_ADDED is given in milliseconds.
     */
    fun getImageContent(imageFile: File): ContentValues {
        val image = ContentValues()
        image.put(MediaStore.Images.Media.TITLE, "Norriro.com")
        image.put(
            MediaStore.Images.Media.DISPLAY_NAME,
            "norriro_edited" + System.currentTimeMillis()
        )
        image.put(MediaStore.Images.Media.DESCRIPTION, "Norriro Image")
        image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        image.put(MediaStore.Images.Media.ORIENTATION, 0)
        // The id comes from the lowercased folder path, so the images of one folder share a
        // bucket.
        val bucketId = imageFile.parentFile.toString().toLowerCase().hashCode()
        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId)
        image.put(
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            imageFile.parentFile.name.toLowerCase()
        )
        image.put(MediaStore.Images.Media.SIZE, imageFile.length())
        image.put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
        return image
    }

    /**
     * The OPEN action turns the Uri into text and parses it back before opening it.
     */
    private fun showSnack(filepath: Uri?) {
        Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
            .setAction("OPEN") {
                val imagePath: Uri = Uri.parse(filepath.toString())
                openImage(imagePath)
            }.apply {
                this.setActionTextColor(Color.GREEN)
                val snackText =
                    this.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                snackText.setTextColor(Color.GREEN)
                show()

            }
    }

    /**
     * A null path shows nothing, so only a saved file gets the Snackbar with its OPEN action.
     */
    override fun onFileDownloadedPath(path: Uri?) {
        if (path != null) {
            Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
                .setAction("OPEN") {
                    openImage(path)
                }.apply {
                    this.setActionTextColor(Color.GREEN)
                    val snackText =
                        this.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    snackText.setTextColor(Color.GREEN)
                    show()

                }
        }
    }

    /**
     * The MIME type for "png" from MimeTypeMap is image/png. The read grant lets the viewing app
     * open the content Uri, and startActivity throws ActivityNotFoundException if no app can view
     * it.
     */
    private fun openImage(file: Uri) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(
            file, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension("png")
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

}
