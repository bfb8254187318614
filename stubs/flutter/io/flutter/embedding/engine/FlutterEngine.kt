// Stand-in for Flutter's engine, which no registry here serves: it runs no Dart code and only
// holds the DartExecutor whose messenger carries the channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built without a Context, which Flutter's engine constructors require.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
