// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (the Flutter
// engine is not served): no Dart VM runs; the engine only carries the executor whose messenger
// joins the host's channel calls to the handlers the app registers.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}
