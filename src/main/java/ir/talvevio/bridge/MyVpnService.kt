/*
 * Foreground VPN service that sets up a tunnel with one local address and two DNS servers.
 * onStartCommand sends START to startVpn, and sends STOP to stopVpn followed by stopSelf. startVpn
 * always tears down any previous interface first, then goes foreground and establishes the new
 * one. Both paths record the outcome in the VPNPrefs isRunning flag that MainActivity reads, so
 * the flag becomes true only after establish returns an interface.
 */
package ir.talvevio.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

class MyVpnService : VpnService() {
    /**
     * Held open while the tunnel is up; closing it in stopVpn takes the tunnel down.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private val notificationId = 1
    private val channelId = "DNS_service_channel"

    /**
     * Tapping the notification opens MainActivity, and its action sends STOP to this service, the
     * same path MainActivity.stopVpn uses.
     */
    private fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, MyVpnService::class.java).apply {
            action = "STOP"
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("پل")
            .setContentText("اتصال فعال")
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .setSound(null)
            .setVibrate(null)
            .addAction(android.R.drawable.ic_media_pause, "قطع اتصال", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            channelId,
            "VPN Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }


    private fun startVpn(dns1: String, dns2: String) {
        // Closing any earlier interface first means a second START replaces the tunnel instead of
        // leaving two open; it also writes isRunning as false until this start succeeds.
        stopVpn()
        createNotificationChannel()

        // Builder here is VpnService.Builder, the inner class of this service.
        val builder = Builder()

        try {
            // Called first, so the service meets its foreground deadline even when the tunnel
            // fails; the catch removes the notification again.
            startForeground(notificationId, buildNotification())

            // An invalid DNS string makes addDnsServer throw IllegalArgumentException, and
            // establish returns null when the app lacks VPN consent; both land in the catch below.
            vpnInterface = builder.setSession("Bridge VPN")
                .addAddress("192.168.2.1", 32)
                .addDnsServer(dns1)
                .addDnsServer(dns2)
                .establish() ?: throw IllegalStateException("VPN consent missing")

            Log.d("MyVpnService", "VPN started with DNS: $dns1, $dns2")
        } catch (e: Exception) {
            Log.e("MyVpnService", "Error establishing VPN: ${e.message}")
            // stopVpn removes the notification and leaves isRunning false; the return skips
            // writing true.
            stopVpn()
            return
        }

        // ذخیره وضعیت
        val prefs = getSharedPreferences("VPNPrefs", MODE_PRIVATE)
        // Reached only after establish has returned an interface.
        prefs.edit().putBoolean("isRunning", true).apply()
    }

    private fun stopVpn() {
        try {
            // Null when no tunnel is up, so a repeated stop only removes the notification and
            // rewrites the flag.
            vpnInterface?.close()
            vpnInterface = null

            // Passing true removes the notification along with the foreground state.
            stopForeground(true)
            Log.d("MyVpnService", "VPN stopped")
        } catch (e: Exception) {
            Log.e("MyVpnService", "Error stopping VPN: ${e.message}")
        }

        // ذخیره وضعیت
        val prefs = getSharedPreferences("VPNPrefs", MODE_PRIVATE)
        // Written even when closing threw, so the flag reads false after every stop.
        prefs.edit().putBoolean("isRunning", false).apply()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Also runs after stopSelf in the STOP branch, so stopVpn runs a second time there.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the intent can be null; neither branch then matches and nothing
        // is started.
        when (intent?.action) {
            "START" -> {
                val dns1 = intent?.getStringExtra("DNS1") ?: "8.8.8.8"
                val dns2 = intent?.getStringExtra("DNS2") ?: "8.8.4.4"
                startVpn(dns1, dns2)
            }
            "STOP" -> {
                stopVpn()
                stopForeground(true)
                stopSelf()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }
}
