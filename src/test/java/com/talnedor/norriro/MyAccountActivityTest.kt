/*
 * Checks the account screen under Robolectric. The home screen's menu button starts a VIEW intent
 * that resolves to MyAccountActivity, which loads the account page into a WebView with a 74-pixel
 * top margin. chooseFromMenu opens the menu popup and clicks the item with the given title: "My
 * account" starts nothing and does not reload, while "Logout" removes cookies, clears the
 * WebView's cache and history and reloads it once.
 */
package com.talnedor.norriro

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAccountActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun accountButtonReachesAccountScreen() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.menuID).performClick()
        val intent = shadowOf(home).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
        // Resolving through the package manager checks that the intent reaches MyAccountActivity,
        // however the intent names its target.
        assertEquals(MyAccountActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val account = Robolectric.buildActivity(MyAccountActivity::class.java, intent).setup().get()
        val webView = account.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.norriro.com/account", shadowOf(webView).lastLoadedUrl)
        assertEquals(74, (webView.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun accountMenuConsumesMyAccountAndLogoutClearsSession() {
        // A cookie set beforehand lets hasCookies prove that Logout removed it.
        CookieManager.getInstance().setCookie("https://www.norriro.com", "session=1")
        val account = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        // Activities started during setup are dropped, so the check after "My account" sees only
        // what the menu started.
        shadowOf(account).clearNextStartedActivities()
        val webView = shadowOf(account.findViewById<WebView>(R.id.webView))

        chooseFromMenu(account, "My account")
        assertNull(shadowOf(account).nextStartedActivity)
        assertEquals(0, webView.reloadInvocations)

        chooseFromMenu(account, "Logout")
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(webView.wasClearCacheCalled())
        assertTrue(webView.wasClearHistoryCalled())
        assertEquals(1, webView.reloadInvocations)
    }

    private fun chooseFromMenu(account: MyAccountActivity, title: String) {
        account.findViewById<android.view.View>(R.id.menuID).performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        val list = popup.contentView as ListView
        // single throws unless exactly one item's text equals the title.
        val position = (0 until list.adapter.count).single { list.adapter.getItem(it).toString() == title }
        // performItemClick runs the list's item click listener, as a tap on that row would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }
}
