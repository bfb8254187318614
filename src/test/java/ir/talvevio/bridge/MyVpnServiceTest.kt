/*
 * Runs MyVpnService end to end through AndroidHost, with ShadowVpnBuilder standing in for the
 * tunnel. It checks what starting, restarting, failing, stopping and destroying leave behind. Each
 * test builds its own host, whose constructor empties the static tunnel list, so tunnels holds
 * only that test's tunnels. isVpnActive is asked through the app's method channel and must track
 * whether a tunnel is up.
 */
package ir.talvevio.bridge

import android.app.NotificationManager
import android.content.Intent
import host.AndroidHost
import host.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MyVpnServiceTest {
    private val host = AndroidHost()

    /** Answers both prompts, then starts the tunnel. */
    private fun start(dns1: String = "1.1.1.1") = repeat(3) { host.call("startVpn", mapOf("dns1" to dns1, "dns2" to "9.9.9.9")) }

    private fun isVpnActive() = host.call("isVpnActive").getOrThrow()

    private fun notifications() = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun startEstablishesTheTunnelWithItsNotification() {
        start()
        val tunnel = ShadowVpnBuilder.tunnels.single()
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), tunnel.dnsServers)
        val notification = shadowOf(host.service).lastForegroundNotification
        // The notification must carry exactly one action; notificationStopActionSendsStop fires
        // it.
        assertEquals("قطع اتصال", notification.actions.single().title)
        assertEquals(true, isVpnActive())
        // Starting while running must close the first tunnel and open a new one rather than keep
        // both.
        start()
        assertTrue(tunnel.closed)
        assertFalse(ShadowVpnBuilder.tunnels.last().closed)
    }

    @Test
    fun failedStartLeavesVpnInactive() {
        // ShadowVpnBuilder throws IllegalArgumentException for this DNS address, so no tunnel is
        // built.
        start("not-an-ip")
        assertTrue(ShadowVpnBuilder.tunnels.isEmpty())
        assertEquals(false, isVpnActive())
        // The service still went foreground, as one started by startForegroundService must.
        assertEquals(1, shadowOf(host.service).lastForegroundNotificationId)
        assertTrue(notifications().isEmpty())

        // A non-null prepare result means VPN consent is withdrawn, so establish returns null;
        // START then goes straight to the service without startVpn.
        ShadowVpnService.setPrepareResult(Intent())
        host.activity.startForegroundService(Intent(host.activity, MyVpnService::class.java).setAction("START"))
        host.deliverServiceIntents()
        assertTrue(ShadowVpnBuilder.tunnels.isEmpty())
        assertEquals(false, isVpnActive())
    }

    @Test
    fun stopVpnClosesTheTunnelAndStopsTheService() {
        start()
        assertEquals(1, notifications().size)
        assertEquals(true, host.call("stopVpn").getOrThrow())
        assertTrue(ShadowVpnBuilder.tunnels.single().closed)
        assertTrue(notifications().isEmpty())
        // A null service means it stopped itself and the host destroyed it.
        assertNull(host.service)
        assertEquals(false, isVpnActive())
    }

    @Test
    fun notificationStopActionSendsStop() {
        start()
        // Firing the action's PendingIntent queues a service intent, which deliverServiceIntents
        // hands to the service; it must be STOP.
        shadowOf(host.service).lastForegroundNotification.actions.single().actionIntent.send()
        host.deliverServiceIntents()
        assertEquals("STOP", host.delivered.last().action)
        assertTrue(ShadowVpnBuilder.tunnels.single().closed)
        assertNull(host.service)
    }

    @Test
    fun destroyWithoutStopLeavesVpnInactive() {
        start()
        // onDestroy runs with no STOP before it, and the tunnel must still close.
        host.service!!.onDestroy()
        assertTrue(ShadowVpnBuilder.tunnels.single().closed)
        assertEquals(false, isVpnActive())
    }
}
