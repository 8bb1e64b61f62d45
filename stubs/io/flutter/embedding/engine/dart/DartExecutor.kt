/*
 * Stand-in for the Flutter embedding's DartExecutor (Flutter is an engine and is not rebuilt
 * here): it only holds the messenger that stands in for the Dart side.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's needs FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
