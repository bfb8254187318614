// Stand-in for the Android host and the Dart side under Robolectric: it opens MainActivity, sends
// the Dart side's calls through the Flutter stand-in's messenger, answers Android's prompts as a
// user who allows them, and hands the app's service intents to MyVpnService as Android would.
package host

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodCall
import ir.talvevio.bridge.MainActivity
import ir.talvevio.bridge.MyVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

class AndroidHost {
    init {
        ShadowLog.stream = System.out
        ShadowVpnBuilder.tunnels.clear()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var serviceController: ServiceController<MyVpnService>? = null
    private var startId = 0
    private var shown: Notification? = null

    /** Every intent handed to MyVpnService, the newest last. */
    val delivered = ArrayList<Intent>()

    /** The running MyVpnService, or null when none runs. */
    val service: MyVpnService? get() = serviceController?.get()

    /** Sends one Dart call and prints it and its reply, then lets the user and Android act on it. */
    fun call(method: String, arguments: Map<String, String> = emptyMap()): Result<Any?> {
        println("> $method $arguments")
        val call = MethodCall(method, arguments)
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send("ir.talvevio.bridge", call)
        println("< ${reply.getOrElse { it.message }}")
        answerPrompts()
        deliverServiceIntents()
        return reply
    }

    private fun answerPrompts() {
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: return
            if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                val permissions = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                // Grants every requested permission at once, as a user tapping Allow would;
                // Android would show a dialog and answer later.
                shadowOf(activity.application).grantPermissions(*permissions)
                val grants = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
                activity.onRequestPermissionsResult(started.requestCode, permissions, grants)
            } else {
                // Robolectric's prepare keeps returning the result set before, so it is cleared to
                // stand for consent given.
                ShadowVpnService.setPrepareResult(null)
                shadow.receiveResult(started.intent, Activity.RESULT_OK, null)
            }
        }
    }

    /** Starts MyVpnService with each intent that the app sent it, and destroys it once it stops itself. */
    fun deliverServiceIntents() {
        val application = shadowOf(activity.application)
        while (true) {
            val intent = application.nextStartedService ?: return
            delivered += intent
            val controller = serviceController
                ?: Robolectric.buildService(MyVpnService::class.java, intent).create().also { serviceController = it }
            val service = controller.withIntent(intent).startCommand(0, ++startId).get()
            val notification = shadowOf(service).lastForegroundNotification
            if (notification != null && notification !== shown) {
                val extras = notification.extras
                println("Notification: ${extras.getString(Notification.EXTRA_TITLE)}, ${extras.getString(Notification.EXTRA_TEXT)}, action ${notification.actions[0].title}")
            }
            shown = notification
            if (shadowOf(service).isStoppedBySelf) {
                // Robolectric does not destroy a service that calls stopSelf, as Android does, so
                // the host destroys it here.
                controller.destroy()
                serviceController = null
            }
        }
    }
}
