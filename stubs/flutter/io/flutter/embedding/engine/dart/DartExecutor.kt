// Stand-in for Flutter's DartExecutor, which no registry here serves: it only hands out the
// messenger between the Dart side and the app.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's DartExecutor, this is not itself a BinaryMessenger.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
