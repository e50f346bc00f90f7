// Stand-in for the VPN tunnel device, which Robolectric leaves out: VpnService.Builder.establish()
// returns one end of a packet socket pair (SOCK_SEQPACKET) as the interface, whose fd and close
// reach that socket, and VpnService.protect(int) reports the socket protected. The other end plays
// the device's side: writePacket puts a datagram into the tunnel as an app on the device sends it.
package stubs.device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.jna.Native
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.ConcurrentHashMap

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val ends = IntArray(2)
        check(LibC.socketpair(AF_UNIX, SOCK_SEQPACKET, 0, ends) == 0) { "socketpair failed" }
        deviceEnd = ends[1]
        return ParcelFileDescriptor.adoptFd(ends[0]).also { ShadowTunnelInterface.interfaces[it] = ends[0] }
    }

    companion object {
        private const val AF_UNIX = 1
        private const val SOCK_SEQPACKET = 5

        @Volatile
        private var deviceEnd = -1

        /** Writes one packet into the newest interface, as traffic that leaves the device. */
        fun writePacket(packet: ByteArray): Boolean = LibC.write(deviceEnd, packet, packet.size.toLong()) == packet.size.toLong()
    }
}

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: Int): Boolean = true
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunnelInterface : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var realInterface: ParcelFileDescriptor

    @Implementation
    override fun getFd(): Int = interfaces[realInterface] ?: super.getFd()

    @Implementation
    override fun close() {
        val fd = interfaces.remove(realInterface)
        super.close()
        fd?.let(LibC::close)
    }

    companion object {
        val interfaces = ConcurrentHashMap<ParcelFileDescriptor, Int>()
    }
}

private object LibC {
    init {
        Native.register("c")
    }

    external fun socketpair(domain: Int, type: Int, protocol: Int, sv: IntArray): Int

    external fun write(fd: Int, buffer: ByteArray, count: Long): Long

    external fun close(fd: Int): Int
}
