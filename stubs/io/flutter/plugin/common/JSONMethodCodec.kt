// Stand-in for Flutter's io.flutter.plugin.common.JSONMethodCodec (the Flutter engine is not
// served): marks a channel whose replies are JSON values (the host prints them as JSON text).
package io.flutter.plugin.common

class JSONMethodCodec private constructor() : MethodCodec {
    companion object {
        @JvmField
        val INSTANCE = JSONMethodCodec()
    }
}
