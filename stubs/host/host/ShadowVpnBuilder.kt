// Stand-in for the VPN tunnel, a device: a Robolectric shadow of VpnService.Builder that checks
// its addresses as Android does and establishes a tunnel on a local pipe. Nothing is sent on any
// network.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private var session: String? = null
    private val addresses = ArrayList<String>()
    private val dnsServers = ArrayList<String>()

    /** The tunnel's descriptor, which tells when the app closes it. */
    class Tunnel(val dnsServers: List<String>, end: ParcelFileDescriptor) : ParcelFileDescriptor(end) {
        var closed = false
            private set

        override fun close() {
            super.close()
            closed = true
            println("Tunnel closed")
        }
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        this.session = session
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        // Only numeric form is checked; Android's builder also rejects loopback and wildcard
        // addresses and prefix lengths out of range.
        addresses += "${numeric(address)}/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        // Android also rejects a loopback or wildcard DNS address; this accepts it.
        dnsServers += numeric(address)
        return builder
    }

    /** Returns null while the app lacks VPN consent, as Android does. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val (end, device) = ParcelFileDescriptor.createPipe()
        device.close()
        println("Tunnel up: session $session, address ${addresses.joinToString()}, DNS ${dnsServers.joinToString()}")
        return Tunnel(dnsServers.toList(), end).also { tunnels += it }
    }

    /** Throws IllegalArgumentException unless [address] is a numeric IP literal, as Android does. */
    private fun numeric(address: String): String = InetAddresses.toAddrString(InetAddresses.forString(address))

    companion object {
        /** Every tunnel established since the host opened the app, the newest last. */
        val tunnels = ArrayList<Tunnel>()
    }
}
