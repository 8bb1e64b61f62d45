/*
 * Holds the upload page address and two companion helpers: a check that the active network reports
 * internet capability, and a reset that removes every WebView cookie and flushes that removal to
 * persistent storage.
 */
package com.talnedor.norriro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager

class Constant {
    companion object {
        const val UPLOAD_URL = "https://www.photocut.example/upload"

        /**
         * Whether the active network has internet. The callers call it from M on.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            // Having no active network, or no capabilities reported for it, gives false rather
            // than an exception.
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        fun clearCookies(context: Context) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        }
    }
}
