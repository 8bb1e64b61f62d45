/*
 * Stand-in for the Flutter embedding's FlutterActivity (Flutter is an engine and is not rebuilt
 * here): an Activity that attaches a FlutterEngine in onCreate.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, this sets no FlutterView as content.
        flutterEngine = FlutterEngine()
    }
}
