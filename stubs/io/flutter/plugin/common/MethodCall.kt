// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is not served):
// the name of a method called from the Dart side and its arguments.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
