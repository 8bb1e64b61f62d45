/*
 * Checks under Robolectric that MainActivity's secure_screen method channel sets FLAG_SECURE on
 * its window for enableSecureFlag, clears it for disableSecureFlag and answers notImplemented to
 * any other method. BinaryMessenger.send calls the handler directly, so each flag check right
 * after a send sees its effect.
 */
package com.norriro

import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun secureScreenChannelSetsAndClearsFlagSecure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add("success") }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Masking leaves FLAG_SECURE or 0, whatever other window flags are set.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }

        messenger.send("secure_screen", MethodCall("enableSecureFlag", null), result)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure())
        messenger.send("secure_screen", MethodCall("disableSecureFlag", null), result)
        assertEquals(0, secure())
        messenger.send("secure_screen", MethodCall("takeScreenshot", null), result)
        // Answers are recorded in call order.
        assertEquals(listOf("success", "success", "notImplemented"), answers)
    }
}
