/*
 * Hosts a web-based image editor in an AdvancedWebView and saves the images it offers for download
 * as PNG files. onCreate works out the page's canvas height from the screen, sets up the WebView
 * and loads Constant.UPLOAD_URL. It registers a JavaScriptInterface under the name "Android", with
 * this activity as its DownloadedPath listener. onPageFinished hides page elements and applies the
 * canvas height. Blob downloads are passed back to page script through JavaScriptInterface, while
 * other URLs are fetched with Coil and saved by saveMediaToStorage. The saved file then opens
 * through openImage, either at once or from a snackbar action.
 */
package com.talnedor.norriro

import android.Manifest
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

import com.google.android.material.snackbar.Snackbar

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_web_view.*
import kotlinx.coroutines.launch

class HomeActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener, AdvancedWebView.Listener,
    JavaScriptInterface.DownloadedPath {

    /**
     * Set in onCreate before any download can start, because getBitmapFromUrl needs it to run Coil
     * requests.
     */
    private lateinit var imageLoader: ImageLoader
    /**
     * Set true only at the end of onCreate. onResume clears it when it shows the no-connection
     * dialog, so the dialog appears once until Retry recreates the activity and onCreate sets it
     * again.
     */
    private var isAlreadyCreated: Boolean = false
    /**
     * Used for all three permission requests, so their results cannot be told apart by code.
     */
    private val permissionRequestCode = 11
    /**
     * Holds a CSS length such as "400px", built in onCreate and inserted into the script run by
     * onPageFinished.
     */
    private var canvasHeight:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val displayMetrics=resources.displayMetrics
        // The canvas is sized as a fixed fraction of the screen height. For example, 2098 px /
        // 5.245 = 400.0, which becomes "400px" below.
        val canvasHeightPixels=(displayMetrics.heightPixels.toFloat() / 5.245)
        print(canvasHeightPixels)
        canvasHeight="${canvasHeightPixels.toInt()}px"
        setContentView(R.layout.activity_web_view)

        imageLoader = Coil.imageLoader(this)
        // The noInternet banner is only toggled on API 23 and up. On older devices it keeps
        // whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Constant.isNetworkAvailable(this)) {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.VISIBLE
            }
        }
        requestPhonePermissions()
        // This activity is the listener for page events (start, finish, error, external links and
        // downloads). It is registered before loadUrl so the first page's events reach it.
        webView.setListener(this, this)
        webView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Page script can reach this object as window.Android. Passing this activity twice gives
        // the interface both a Context and the DownloadedPath callback.
        webView.addJavascriptInterface(
            JavaScriptInterface(
                this,
                this
            ), "Android"
        )
        webView.settings.pluginState = WebSettings.PluginState.ON
        // Only the upload page's host is permitted. Links to other hosts go to
        // onExternalPageRequest and open outside the app.
        Uri.parse(Constant.UPLOAD_URL).host?.let { webView.addPermittedHostname(it) }
        webView.loadUrl(Constant.UPLOAD_URL, true)
        // The download listener must be in place before the page can start a download.
        browserSettings()
        menuID.setOnClickListener {
            openAccountPage()
        }
        isAlreadyCreated = true
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Runs on every resume after onCreate, including the first one, so a launch with no
        // network shows both the banner and this dialog.
        if (isAlreadyCreated) {
            if (!Constant.isNetworkAvailable(this)) {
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
     * The Back key is handled here first. While the WebView has history this returns true, so
     * onBackPressed is not reached in that case.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the key event was the Back button and if there's history
        return if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Cancel closes the activity, Settings opens the system settings and leaves this screen
     * underneath, and Retry recreates the activity so onCreate runs its network check again.
     */
    private fun showErrorDialog(title: String, message: String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(
            "Cancel"
        ) { _, _ ->
            finish()
        }
        builder.setNeutralButton(
            "Settings"
        ) { _, _ ->
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        builder.setPositiveButton(
            "Retry"
        ) { _, _ ->
            recreate()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun endLoaderAnimate() {
        loaderImage.visibility = View.GONE
    }

    private fun startLoaderAnimate() {
        loaderImage.visibility = View.VISIBLE
    }

    /**
     * A null item throws at the !! operator. Unknown ids return false so the menu system can
     * handle them.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_my_account -> {
                openAccountPage()
                true
            }

            R.id.action_logout -> {
                logout()
                true
            }

            else -> false
        }
    }

    private fun openAccountPage() {
        val accountPage = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.photocut.example/account"))
        startActivity(accountPage)
    }

    /**
     * Clears the WebView cache and history and the cookies held by Constant, then reloads so the
     * page is fetched again without them.
     */
    private fun logout() {
        webView.clearCache(true)
        webView.clearHistory()
        Constant.clearCookies(this)
        webView.reload()
    }

    private fun openPopup(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        popup.inflate(R.menu.menu)
        popup.show()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.onDestroy()
        super.onDestroy()
    }

    /**
     * Runs a script in the loaded page that hides elements by class name, taking the first match
     * for each. It then sets the editor's image area to canvasHeight, and afterwards removes the
     * loading image shown by onPageStarted.
     */
    override fun onPageFinished(url: String?) {
        webView.loadUrl("javascript:(function() { var head = document.getElementsByClassName('right-header')[0].style.display='none'; var head = document.getElementsByClassName('footer')[0].style.display='none'; var head = document.getElementsByClassName('features-highligte')[0].style.display='none'; var head = document.getElementsByClassName('navbar navbar-expand-lg')[0].style.display='none'; var head = document.getElementsByClassName('mobile-header-height')[0].style.display='none'; var head = document.getElementsByClassName('caution discarded')[0].style.display='none'; var head = document.getElementsByClassName('footer-top')[0].style.display='none'; var head = document.getElementsByClassName('static-content-02')[0].style.display='none'; var head = document.getElementsByClassName('features-highligte')[0].style.display='none'; var head = document.getElementsByClassName('edited-image-area')[0].style.height='"+canvasHeight+"'; })()")
        endLoaderAnimate()
    }

    /**
     * Only logs the URL. Actual saving goes through the download listener set in browserSettings.
     */
    override fun onDownloadRequested(
        url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
        contentDisposition: String?, userAgent: String?
    ) {
        Log.d("TAG++++++++", "" + url)
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        startLoaderAnimate()

    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

    }

    /**
     * Reached for links outside the permitted hostname. Each one is handed to whatever app handles
     * ACTION_VIEW for that URL.
     */
    override fun onExternalPageRequest(url: String?) {
        url?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the WebView receives the results of activities it started itself.
        webView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // super.onBackPressed runs only when the WebView returns true. On false the back press is
        // treated as handled by the WebView.
        if (!webView.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    private fun browserSettings() {
        // Routes by URL type. A blob: URL exists only inside the page, so the script returned by
        // JavaScriptInterface is run there. Any other URL is fetched from the app side with Coil.
        // From API 23 a missing write permission only triggers a new request, and the download is
        // not retried afterwards.
        webView.setDownloadListener { url, _, _, _, _ ->
            if (url.contains("blob:")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url))
                    } else {
                        requestPhonePermissions()
                    }
                } else {
                    webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url))
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Each missing permission gets its own request, all with permissionRequestCode. Permissions
     * already granted are skipped.
     */
    private fun requestPhonePermissions() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_NOTIFICATION_POLICY
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_NOTIFICATION_POLICY), permissionRequestCode
            )
        }
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled if the activity is destroyed. If the
     * result has no BitmapDrawable, for example after a failed load, the cast throws and the
     * exception text is shown as a toast.
     */
    private fun getBitmapFromUrl(bitmapURL: String) = lifecycleScope.launch {
        val request = ImageRequest.Builder(this@HomeActivity)
            .data(bitmapURL)
            .build()
        try {
            val result = imageLoader.execute(request).drawable as BitmapDrawable
            val bitmap: Bitmap = result.bitmap
            saveMediaToStorage(bitmap)
        } catch (ex: Exception) {
            Toast.makeText(this@HomeActivity, ex.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * From API 29 the image is inserted through MediaStore into Pictures/photocut. Before that it
     * is written to the app's external files folder and then registered with MediaStore. Each name
     * carries the current millisecond time, e.g. photocut_img_<millis>.png, so repeated saves get
     * distinct names.
     */
    private fun saveMediaToStorage(bitmap: Bitmap) {
        //Generating a file name
        val path = Environment.DIRECTORY_PICTURES + "/photocut/"
        File(path).let {
            if (!it.exists()) it.mkdirs()
        }
        val displayName = "photocut_img_" + System.currentTimeMillis() + ".png"

        //Output stream
        var fos: OutputStream? = null

        //For devices running android >= Q
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //getting the contentResolver
            contentResolver?.also { resolver ->

                //Content resolver will process the contentvalues
                val contentValues = ContentValues().apply {

                    //putting file information in content values
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    // RELATIVE_PATH places the entry under the shared Pictures folder in a
                    // photocut subfolder, without any direct file access.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                }

                //Inserting the contentValues to contentResolver and getting the Uri
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                //Opening an outputstream with the Uri that we got
                fos = imageUri?.let { resolver.openOutputStream(it) }
                // The bitmap is written before the viewer opens it. use closes the stream even if
                // compress throws.
                fos?.use {
                    //Finally writing the bitmap to the output stream that we opened
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // If insert returned null, nothing is written and no viewer opens.
                imageUri?.let { openImage(it) }
            }
        } else {
            // Separate from displayName, so the two timestamps can differ by a millisecond or
            // more.
            val title = "photocut_img_" + System.currentTimeMillis() + ".png"
            try {
                // getExternalFilesDir may return null, in which case strDirectory becomes the text
                // "null" and the folder is built relative to that.
                val path = getExternalFilesDir("/picfile/")
                val strDirectory = path?.absolutePath.toString()
                Log.i("in save()", "after mkdir")
                val directory = File("$strDirectory/photocut")
                // have the object build the directory structure, if needed.
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                try {
                    val file = File(directory.absolutePath + "/" + title)
                    fos = FileOutputStream(file)
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        fos
                    )
                    fos?.flush()
                    fos?.close()
                    // This runs after the stream is flushed and closed, so imageFile.length() in
                    // getImageContent reads the full written size rather than 0.
                    val values: ContentValues = getImageContent(file)
                    // Registers the finished file so gallery apps can list it. The Uri returned
                    // here, which may be null, is what the snackbar later opens.
                    val imageUri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                    showSnack(imageUri)

                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }


            } catch (e: Exception) {
                // Failures in setting up the directory are only logged. The inner catch shows a
                // toast for failures in writing or registering the file.
                e.printStackTrace()
            }
        }
    }

    /**
     * These are MediaStore values for a file already written. BUCKET_ID is the hash of the
     * lowercased folder path, and the bucket name is the lowercased folder name, so the images of
     * one folder share a bucket.
     */
    fun getImageContent(imageFile: File): ContentValues {
        val image = ContentValues()
        // The file name already on disk is not reused. DISPLAY_NAME gets its own timestamp and has
        // no extension.
        image.put(MediaStore.Images.Media.TITLE, "Photocut.example")
        image.put(
            MediaStore.Images.Media.DISPLAY_NAME,
            "photocut_edited" + System.currentTimeMillis()
        )
        image.put(MediaStore.Images.Media.DESCRIPTION, "Photocut Image")
        image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        image.put(MediaStore.Images.Media.ORIENTATION, 0)
        // parentFile is the photocut folder created in saveMediaToStorage, so every image saved
        // there gets the same bucket values.
        val path: String = imageFile.parentFile.toString()
        image.put(
            MediaStore.Images.ImageColumns.BUCKET_ID,
            path.toLowerCase().hashCode()
        )
        image.put(
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            imageFile.parentFile.name.toLowerCase()
        )
        // SIZE is only correct if this is read after the bitmap stream has been closed, as
        // saveMediaToStorage does.
        image.put(MediaStore.Images.Media.SIZE, imageFile.length())
        // DATA records the absolute file path of the image for MediaStore.
        image.put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
        return image
    }

    /**
     * The OPEN action rebuilds the Uri from its string form and opens it like any other saved
     * image.
     */
    private fun showSnack(filepath: Uri?) {
        Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
            .setAction("OPEN") {
                val open = Uri.parse(filepath.toString())
                openImage(open)
            }.setActionTextColor(Color.GREEN).also { snackbar ->
                snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                    .setTextColor(Color.GREEN)
            }
            .show()
    }

    /**
     * A null Uri shows nothing. Otherwise the snackbar offers to open the reported file, with the
     * same look as showSnack.
     */
    override fun onFileDownloadedPath(path: Uri?) {
        if (path != null) {
            Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
                .setAction("OPEN") {
                    openImage(path)
                }.setActionTextColor(Color.GREEN).also { snackbar ->
                    snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(Color.GREEN)
                }
                .show()
        }
    }

    /**
     * The MIME type comes from the "png" extension, whatever the Uri holds. The read-grant flag
     * lets the chosen viewer open a content Uri that this app owns.
     */
    private fun openImage(file: Uri) {
        //open the image
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val mime: MimeTypeMap = MimeTypeMap.getSingleton()
        val type: String? = mime.getMimeTypeFromExtension("png")
        intent.setDataAndType(file, type)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
