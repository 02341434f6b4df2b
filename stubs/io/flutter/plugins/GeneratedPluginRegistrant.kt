// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that the Flutter tool generates
// (the Flutter engine is not served): this app registers no plugins, so there is nothing to add.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
