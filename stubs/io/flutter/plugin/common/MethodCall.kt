/*
 * Stand-in for Flutter's MethodCall (Flutter is an engine and is not rebuilt here).
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
