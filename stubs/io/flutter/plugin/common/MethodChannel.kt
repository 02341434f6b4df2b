// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter engine is not served):
// registers the app's handler for a channel name with the messenger.
package io.flutter.plugin.common

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    val name: String,
    val codec: MethodCodec? = null
) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
