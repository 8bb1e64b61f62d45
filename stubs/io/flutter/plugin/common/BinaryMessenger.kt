/*
 * Stand-in for Flutter's BinaryMessenger (Flutter is an engine and is not rebuilt here). It stands
 * in for the Dart side: a MethodCall sent on a channel name goes to the handler registered on that
 * name, and the sender gets the Result.
 */
package io.flutter.plugin.common

/**
 * Flutter's is an interface passing ByteBuffer messages, not MethodCalls.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
