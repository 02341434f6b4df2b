// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the Flutter engine is not served):
// registers the app's stream handler for a channel name with the messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setStreamHandler(name, handler)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}
