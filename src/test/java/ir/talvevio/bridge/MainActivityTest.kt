/*
 * Drives MainActivity through AndroidHost, which answers every prompt as a user allowing it.
 * Opening the activity must create the notification channel with low importance and no sound, and
 * unknown methods must answer notImplemented. startVpn takes three calls: the first asks for
 * notifications, the second asks for VPN consent, and the third sends START to the service with
 * default DNS servers unless dns1 and dns2 are given.
 */
package ir.talvevio.bridge

import android.app.NotificationManager
import host.AndroidHost
import io.flutter.plugin.common.BinaryMessenger.PlatformException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AndroidHost()

    /**
     * A success reply makes the cast throw, failing the test.
     */
    private fun errorCode(reply: Result<Any?>) = (reply.exceptionOrNull() as PlatformException).code

    @Test
    fun createsTheQuietChannelAndAnswersUnknownMethodsNotImplemented() {
        val channel = host.activity.getSystemService(NotificationManager::class.java).getNotificationChannel("DNS_service_channel")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
        assertEquals("notImplemented", errorCode(host.call("connect")))
    }

    @Test
    fun startVpnAsksForNotificationsThenConsentThenStartsWithDefaultDns() {
        assertEquals("NOTIFICATION_PERMISSION_NEEDED", errorCode(host.call("startVpn")))
        assertEquals("NEEDS_VPN_PERMISSION", host.call("startVpn").getOrThrow())
        assertEquals(true, host.call("startVpn").getOrThrow())
        val start = host.delivered.single()
        assertEquals("START", start.action)
        assertEquals("8.8.8.8", start.getStringExtra("DNS1"))
        assertEquals("8.8.4.4", start.getStringExtra("DNS2"))
        // The app already has both permissions here, so this single call sends a new START at
        // once.
        host.call("startVpn", mapOf("dns1" to "1.1.1.1", "dns2" to "9.9.9.9"))
        assertEquals("9.9.9.9", host.delivered.last().getStringExtra("DNS2"))
    }
}
