/*
 * Lets Dart code switch the window's FLAG_SECURE on or off over a method channel registered in
 * onCreate; each call is routed by method name and answered with null, or with notImplemented for
 * unknown names.
 */
package com.norriro

import android.os.Bundle
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val channelName = "secure_screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the engine, executor or messenger is null, onCreate returns without registering, so
        // calls on this channel find no handler.
        val engine = flutterEngine ?: return
        val executor = engine.dartExecutor ?: return
        val messenger = executor.binaryMessenger ?: return

        MethodChannel(messenger, channelName)
            .setMethodCallHandler { call, result ->
                handleMethodCall(this, call, result)
            }
    }

    private fun handleMethodCall(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enableSecureFlag" -> {
                // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the
                // other window flags unchanged.
                context.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                result.success(null)
            }
            "disableSecureFlag" -> {
                context.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
