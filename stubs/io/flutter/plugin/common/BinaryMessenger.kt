// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is not
// served). It keeps the handlers the app registers per channel name; invokeMethod and listen play
// the Dart side: a method call on a channel and a listener on an event channel.
package io.flutter.plugin.common

import android.util.Log

open class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /**
     * Sends [method] with [arguments] on [channel]; with no handler there, the answer is notImplemented.
     * As in Flutter, a handler's RuntimeException is answered with error "error" and its message (the
     * channel's part), and any other exception is logged and answered empty, which Dart sees as notImplemented.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        if (handler == null) {
            result.notImplemented()
        } else try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#$channel", "Failed to handle method call", e)
            result.error("error", e.message, null)
        } catch (e: Exception) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e)
            result.notImplemented()
        }
    }

    /** Starts listening on the event channel [channel]; its events go to [sink]. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        val handler = streamHandlers[channel]
        if (handler == null) {
            sink.error("MissingPluginException", "No stream handler on channel $channel", null)
        } else {
            handler.onListen(null, sink)
        }
    }
}
