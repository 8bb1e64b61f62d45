/*
 * Drives HomeActivity under Robolectric and checks it through shadows: permission requests, the
 * no-internet banner and dialog, the page-load script, link routing, back handling, URL and blob
 * image downloads, and the file chooser. Each test gets a local HTTP server serving a small PNG at
 * /image.png, a network that starts online with internet capability, and an output stream that
 * captures bytes written to the first MediaStore insert. Each start() call builds a new activity
 * and replaces the stored controller, so changing grants or the network and then calling it again
 * shows how a fresh activity reacts.
 */
package com.talnedor.norriro

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var server: HttpServer
    /**
     * Incremented on the server's thread for each /image.png hit, so a test can prove that a
     * download never reached the network.
     */
    private var requests = 0

    /** The Uri that Robolectric's ContentResolver gives the first insert, and what is written to it. */
    private val savedUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1")
    private val written = ByteArrayOutputStream()

    /**
     * Served at /image.png and sent back as a data URL; the URL download test compares only its
     * first 8 bytes, the PNG signature's length, and the blob test compares the whole array.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun setUp() {
        // Port 0 takes any free port, read later from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        // Every test starts online, so start() hides the no-internet banner unless a test turns
        // the network off first.
        setNetwork(true)
        // Writes to savedUri through the app's resolver land in written, where tests read the
        // saved bytes back.
        shadowOf(app.contentResolver).registerOutputStream(savedUri, written)
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * setup() runs create, start and resume; the new controller replaces the old one, so later
     * pause and resume calls act on the newest activity.
     */
    private fun start(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Permission requests are started as activities too.
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller.get()
    }

    private fun webView(activity: Activity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webView))

    private fun grant(vararg permissions: String) {
        // Grants are made on the application, so they hold for every activity started afterwards
        // in the same test.
        shadowOf(app).grantPermissions(*permissions)
    }

    private fun setNetwork(up: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setDefaultNetworkActive(up)
        // Only the online case gives the active network internet capability, which
        // Constant.isNetworkAvailable requires.
        if (up) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }

    private fun download(activity: Activity, url: String) {
        webView(activity).downloadListener.onDownloadStart(url, "", "", "image/png", 0)
    }

    private fun assertOpensSavedImage(activity: Activity) {
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(savedUri, opened.data)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper between checks so work posted from
     * background threads runs, with a last idle for anything posted after the condition held; it
     * never fails on timeout and leaves that to the asserts after it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeLoadsUploadPageAndAsksOnlyForMissingPermissions() {
        val activity = start()
        assertEquals(Constant.UPLOAD_URL, webView(activity).lastLoadedUrl)
        assertTrue(webView(activity).getJavascriptInterface("Android") is JavaScriptInterface)
        // With nothing granted, the last request made on create holds just
        // ACCESS_NOTIFICATION_POLICY.
        assertEquals(
            Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        )

        // Each new activity asks only for what is still missing: with read storage and
        // notification policy granted, just write storage remains, and once that is granted no
        // request is made at all.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NOTIFICATION_POLICY)
        assertEquals(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(start()).lastRequestedPermission.requestedPermissions.single()
        )
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun noInternetBannerFollowsTheNetwork() {
        assertEquals(View.GONE, start().findViewById<View>(R.id.noInternet).visibility)
        setNetwork(false)
        assertEquals(View.VISIBLE, start().findViewById<View>(R.id.noInternet).visibility)
    }

    @Test
    fun offlineDialogOnResumeOffersCancelSettingsAndRetryOncePerCreate() {
        val activity = start()
        // Going offline after create and then resuming shows the dialog, so the check runs on
        // resume.
        setNetwork(false)
        controller.pause().resume()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Error", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(
            "No internet connection. Please check your connection.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text
        )
        val buttons = listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Cancel", "Settings", "Retry"), buttons.map { dialog.getButton(it).text.toString() })
        // Settings opens the system settings screen; the idle lets the click's posted work run
        // before the check.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Resuming again shows no new dialog, so it appears at most once per created activity.
        controller.pause().resume()
        assertEquals(dialog, ShadowDialog.getLatestDialog())

        // Created while offline, the new activity shows the dialog during setup, and Cancel
        // finishes it.
        val cancelled = start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled.isFinishing)

        // Retry destroys this instance and the controller then holds a different one, so the
        // activity is recreated.
        val retried = start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(retried.isDestroyed)
        assertTrue(controller.get() !== retried)
    }

    @Test
    fun pageLoadShowsLoaderThenRunsHidingScriptAndHidesIt() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val loader = activity.findViewById<View>(R.id.loaderImage)
        webView(activity).webViewClient.onPageStarted(webView, Constant.UPLOAD_URL, null)
        assertEquals(View.VISIBLE, loader.visibility)
        webView(activity).webViewClient.onPageFinished(webView, Constant.UPLOAD_URL)
        // The expected height is the screen height divided by 5.245, truncated: a 1920-pixel
        // display gives 1920 / 5.245 = 366.06, so 366px.
        val height = (activity.resources.displayMetrics.heightPixels / 5.245).toInt()
        val script = webView(activity).lastLoadedUrl
        assertTrue(script.startsWith("javascript:"))
        assertTrue(script.contains("style.height='${height}px'"))
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun linksToOtherHostsOpenOutsideAndUploadHostStays() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = webView(activity).webViewClient
        // The upload page's own host stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.photocut.example/editor"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other host is consumed and opened with a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://help.example/faq"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://help.example/faq", opened.dataString)
    }

    @Test
    fun backStepsThroughWebViewHistoryFirst() {
        val activity = start()
        val webView = webView(activity)
        // Two entries let the WebView go back, so the back key is consumed instead of closing the
        // activity.
        webView.pushEntryToHistory(Constant.UPLOAD_URL)
        webView.pushEntryToHistory("https://www.photocut.example/editor")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, webView.goBackInvocations)
        // Pushed again so that onBackPressed also has history to go back to.
        webView.pushEntryToHistory("https://www.photocut.example/editor")
        activity.onBackPressed()
        assertEquals(2, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no entry left to go back to, the third press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageDownloadSavesPngThroughMediaStoreAndOpensIt() {
        // Write storage is granted first; without it the download only asks for permission, as the
        // next test shows.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        download(activity, "http://127.0.0.1:${server.address.port}/image.png")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null && written.size() > 0 }
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        // This path names files photocut_img_ under Pictures/photocut/, unlike
        // JavaScriptInterface.saveImage, which writes norriro_img_ files to Pictures; the blob
        // test goes through the latter.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("photocut_img_\\d+\\.png")))
        assertEquals("Pictures/photocut/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(png.copyOf(8), written.toByteArray().copyOf(8))
        assertOpensSavedImage(activity)
    }

    @Test
    fun imageDownloadWithoutPermissionAsksAndFailedLoadShowsToast() {
        val activity = start()
        val askedOnCreate = shadowOf(activity).lastRequestedPermission
        download(activity, "http://127.0.0.1:${server.address.port}/image.png")
        // Without write permission, the download makes a new permission request instead of
        // fetching, and requests stays 0.
        assertTrue(askedOnCreate !== shadowOf(activity).lastRequestedPermission)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, requests)

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The server has no handler for /missing.png and answers 404, so nothing is inserted and
        // only a toast reports the failure.
        download(activity, "http://127.0.0.1:${server.address.port}/missing.png")
        waitFor { ShadowToast.getLatestToast() != null }
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun blobDownloadRunsScriptAndSavedFileShowsSnackbarThatOpensIt() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        // The activity does not fetch the blob URL itself; it loads a script that runs the fetch
        // inside the page.
        val blob = "blob:https://www.photocut.example/4f1c"
        download(activity, blob)
        val script = webView(activity).lastLoadedUrl
        assertTrue(script.startsWith("javascript:"))
        assertTrue(script.contains("'$blob'"))
        assertTrue(script.contains("Android.getBase64FromBlobData("))

        val page = webView(activity).getJavascriptInterface("Android") as JavaScriptInterface
        // "A" alone is not valid Base64, so decoding fails before any insert: saveImage returns
        // null and no snackbar appears. The valid payload below therefore gets the first Uri,
        // savedUri.
        page.getBase64FromBlobData("data:image/png;base64,A")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.findViewById<View>(com.google.android.material.R.id.snackbar_text))

        page.getBase64FromBlobData("data:image/png;base64," + android.util.Base64.encodeToString(png, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(png, written.toByteArray())
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(
            "File has been saved",
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        )
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertOpensSavedImage(activity)
    }

    @Test
    fun fileChooserGivesPickedUriOrNullBackToPage() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Starting from an empty array rather than null lets the last check prove that the
        // callback was called with null.
        var received: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { received = it }
        webView(activity).webChromeClient.onShowFileChooser(webView, callback, null)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)

        webView(activity).webChromeClient.onShowFileChooser(webView, callback, null)
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        assertNull(received)
    }
}
