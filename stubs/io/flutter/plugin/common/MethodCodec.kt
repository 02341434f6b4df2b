// Stand-in for Flutter's io.flutter.plugin.common.MethodCodec (the Flutter engine is not served).
// Calls do not leave the process, so a codec only names how the Dart side would encode them.
package io.flutter.plugin.common

interface MethodCodec
