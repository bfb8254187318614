// Stand-in for Flutter's MethodCall, which no registry here serves: a method name and its named
// arguments from the Dart side.
package io.flutter.plugin.common

/**
 * Arguments can only be a Map here; Flutter's MethodCall takes any value.
 */
class MethodCall(val method: String, private val arguments: Map<String, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
