/*
 * Hosts the Flutter UI and answers its method-channel calls to start, stop and query a
 * DNS-changing VPN. startVpn first asks VpnService.prepare for consent and returns a marker string
 * when the consent screen has to be shown. Otherwise it starts MyVpnService in the foreground with
 * a START intent carrying the two DNS values. The status query never talks to the service: it
 * reads the isRunning flag that MyVpnService writes into the VPNPrefs preferences. The consent and
 * notification-permission results are only logged here.
 */
package ir.talvevio.bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity

import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Both sides of a MethodChannel must use the same name; this is the channel whose handler
     * onCreate registers.
     */
    private val CHANNEL = "ir.talvevio.bridge"
    /**
     * Request code for the consent screen, matched again in onActivityResult.
     */
    private val REQUEST_VPN = 15
    private val NOTIFICATION_PERMISSION_REQUEST = 1001

    /**
     * Same ID that MyVpnService passes to its notification builder, so its foreground notification
     * posts to a channel with this ID.
     */
    private val CHANNEL_ID = "DNS_service_channel"

    /**
     * Runs on every onCreate; creating a channel whose ID already exists does not add a second
     * channel.
     */
    private fun createChannel() {


        val channel = NotificationChannel(
            CHANNEL_ID,
            "تغییر DNS",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "وضعیت تغییر DNS"
            setSound(null, null)
            enableVibration(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    /**
     * Reflects the last value MyVpnService wrote, and is false if the service never wrote one.
     */
    private fun isVpnRunning(): Boolean {
        val prefs = getSharedPreferences("VPNPrefs", MODE_PRIVATE)
        return prefs.getBoolean("isRunning", false)
    }

    private fun startVpn(dns1: String?, dns2: String?, result: MethodChannel.Result) {
        // prepare returns null once this app holds VPN consent, and an Intent for the system
        // consent screen otherwise.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN)
            // The call completes with this string instead of true, and the service is not started
            // on this call.
            result.success("NEEDS_VPN_PERMISSION")
            return
        }

        try {
            val serviceIntent = Intent(this, MyVpnService::class.java)
            // Null arguments from Dart fall back to default DNS values; MyVpnService applies the
            // same defaults when extras are missing.
            serviceIntent.putExtra("DNS1", dns1 ?: "8.8.8.8")
            serviceIntent.putExtra("DNS2", dns2 ?: "8.8.4.4")
            serviceIntent.action = "START"
            // A service started this way must call startForeground soon, which
            // MyVpnService.startVpn does before establishing the tunnel.
            startForegroundService(serviceIntent)
            result.success(true)
        } catch (e: Exception) {
            result.error("VPN_ERROR", e.message, null)
        }
    }

    private fun stopVpn() {
        val stopIntent = Intent(this, MyVpnService::class.java).apply {
            action = "STOP"
        }
        // startService delivers STOP even when the service is not running, creating it just to
        // handle the stop.
        startService(stopIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN) {
            // Only logs; granting consent here does not start the VPN by itself.
            val message = if (resultCode == RESULT_OK)
                "User granted VPN permission"
            else
                "User denied VPN permission"
            Log.d("VPN", message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createChannel()

        // Every branch answers result exactly once; unknown method names get notImplemented.
        MethodChannel(
            flutterEngine!!.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startVpn" -> {
                    // چک کردن نوتیفیکیشن
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // On Android 13 and later without notification permission, the request is
                        // shown and the call fails with NOTIFICATION_PERMISSION_NEEDED; the VPN
                        // starts only on a later call that finds the permission granted.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_REQUEST
                        )
                        result.error("NOTIFICATION_PERMISSION_NEEDED", "دسترسی اعلانات لازم می\u200cباشد", null)
                    } else {
                        startVpn(call.argument<String>("dns1"), call.argument<String>("dns2"), result)
                    }
                }
                "isVpnActive" -> result.success(isVpnRunning())

                "stopVpn" -> {
                    stopVpn()
                    // Reports true as soon as the STOP intent is sent, before the service has
                    // closed the tunnel.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // An empty grantResults array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Notification permission granted")
            } else {
                Log.d("MainActivity", "Notification permission denied")
            }
        }

    }
}
