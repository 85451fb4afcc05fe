// Stand-in for the Flutter engine, which no registry here serves: k() gives the messenger that
// channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    private val messenger = BinaryMessenger()

    fun k(): BinaryMessenger = messenger
}
