/*
 * Replacement for im.delight.android.webview.AdvancedWebView, a WebView library that no registry
 * here serves. Written from this project's callers, with only the members they use.
 */
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
            contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var activity: Activity? = null
    private var listener: Listener? = null
    private val permittedHostnames = mutableListOf<String>()
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                listener?.onPageFinished(url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onPageError(errorCode, description, failingUrl)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (isPermittedUrl(url)) return false
                listener?.onExternalPageRequest(url)
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                val picker = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                activity?.startActivityForResult(Intent.createChooser(picker, null), REQUEST_CODE_FILE_PICKER)
                return true
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength,
                contentDisposition, userAgent
            )
        }
    }

    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
    }

    fun addPermittedHostname(hostname: String) {
        permittedHostnames.add(hostname)
    }

    /** With no permitted hostnames every link stays in the WebView. */
    private fun isPermittedUrl(url: String?): Boolean {
        if (permittedHostnames.isEmpty()) return true
        val host = url?.let { Uri.parse(it).host } ?: return false
        // Only an exact host match passes here, while the library's AdvancedWebView also permits
        // subdomains of a listed hostname.
        return host in permittedHostnames
    }

    fun loadUrl(url: String, preventCaching: Boolean) {
        if (preventCaching) {
            // The library instead appends a unique timestamp query parameter to the URL; this stub
            // sends no-cache headers.
            loadUrl(url, mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache"))
        } else {
            loadUrl(url)
        }
    }

    fun onDestroy() {
        destroy()
    }

    /** Hands the picked file, or null when the picker was cancelled, back to the page. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        val picked = if (resultCode == Activity.RESULT_OK) intent?.data else null
        // Only the single data Uri is read; the library also returns several files picked through
        // ClipData.
        fileUploadCallback?.onReceiveValue(picked?.let { arrayOf(it) })
        fileUploadCallback = null
    }

    /** Returns false when it went back in the history, true when there is none. */
    fun onBackPressed(): Boolean {
        if (canGoBack()) {
            goBack()
            return false
        }
        return true
    }

    companion object {
        const val REQUEST_CODE_FILE_PICKER = 51426
    }
}
