// Stand-in for Flutter's BinaryMessenger, which no registry here serves: it keeps each channel's
// method call handler, and send plays the Dart side calling a method on a channel.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** An error reply, or notImplemented as the code "notImplemented", as the Dart side sees it. */
    class PlatformException(val code: String, message: String?) : Exception("$code: $message")

    /** Sends [call] on [channel] and returns what its handler answered. */
    fun send(channel: String, call: MethodCall): Result<Any?> {
        var reply: Result<Any?>? = null
        handlers[channel]?.onMethodCall(call, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Result.success(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Result.failure(PlatformException(errorCode, errorMessage))
            }

            override fun notImplemented() {
                reply = Result.failure(PlatformException("notImplemented", call.method))
            }
        })
        // A handler that is missing or answers later makes this throw; on Flutter replies arrive
        // through a callback, and a missing handler gives Dart MissingPluginException.
        return checkNotNull(reply) { "${call.method} on $channel got no reply" }
    }
}
