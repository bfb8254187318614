// Stand-in for Flutter's FlutterActivity, which no registry here serves: a plain Activity that
// attaches a FlutterEngine in onCreate. It draws no Flutter screen.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's FlutterActivity, no configureFlutterEngine hook runs on the new engine.
        flutterEngine = FlutterEngine()
    }
}
