/*
 * Stand-in for the Flutter embedding's FlutterEngine (Flutter is an engine and is not rebuilt
 * here): it only holds the DartExecutor.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Flutter's constructor needs a Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
