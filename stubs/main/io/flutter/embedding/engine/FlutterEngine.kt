// Stand-in for the Flutter engine, which no registry here serves: its dartExecutor is the messenger
// that channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
