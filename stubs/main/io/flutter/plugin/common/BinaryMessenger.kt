// Stand-in for the Flutter engine's messenger: channels register their handlers by name, and a
// caller plays Dart's part with invokeMethod, listen and cancel. Values pass as they are, with no
// codec.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()

    /** Dart's side of a method call; an exception in the handler answers an error, as the engine does. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }

    /** Dart's side of listening on an event channel. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
