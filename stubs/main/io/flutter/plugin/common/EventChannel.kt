// Stand-in for Flutter's event channel (no registry here serves the engine).
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    /**
     * Kept as is; Flutter's channel adds a codec here.
     */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }
}
