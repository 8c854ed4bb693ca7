/*
 * Hands out loopback ports from a reserved list to device serials, one lease per serial, and lets
 * stale leases be taken over; all lease state is read and changed only inside @Synchronized
 * methods.
 */
package secrets

import java.net.InetAddress
import java.net.ServerSocket

object PortLeases {

    private var reservedPorts = emptyList<Int>()

    private val leases = HashMap<Int, Lease>()

    // Opens all sockets first so the ports are distinct, then closes them and returns their ports.
    fun findFreePorts(count: Int = 12): List<Int> =
        buildList<ServerSocket?>(count) {
            repeat(count) {
                add(runCatching {
                    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
                }.getOrNull())
            }
        }
            .filterNotNull()
            .map { it.use { socket -> socket.localPort } }

    @Synchronized
    fun setReservedPorts(ports: List<Int>) {
        reservedPorts = ports.toList()
        // Dropping every lease keeps leases limited to ports in the new list, since acquirePort
        // only assigns reserved or already leased ports.
        leases.clear()
    }

    @Synchronized
    fun resetReservedPorts() {
        setReservedPorts(emptyList())
    }

    // Reuses the serial's own lease, else a free reserved port, else takes over the oldest lease unseen for over 60 s.
    @Synchronized
    fun acquirePort(serial: String, nowNs: Long = System.nanoTime()): Int? {
        val held = leases.entries.firstOrNull { it.value.serial == serial }?.key
        // A lease last seen at 0 ns is taken over at 61_000_000_000 ns, being over 60 s old, but
        // kept at exactly 60 s; null is returned when no port qualifies.
        val port = held
            ?: reservedPorts.firstOrNull { it !in leases }
            ?: leases.entries
                .filter { nowNs - it.value.lastSeenNs > 60_000_000_000L }
                .minByOrNull { it.value.lastSeenNs }?.key
            ?: return null
        leases[port] = Lease(serial, nowNs)
        return port
    }

    @Synchronized
    fun renewLease(serial: String, nowNs: Long = System.nanoTime()) {
        // A serial with no lease is ignored, so renewal never creates a lease.
        val port = leases.entries.firstOrNull { it.value.serial == serial }?.key ?: return
        leases[port] = Lease(serial, nowNs)
    }

    @Synchronized
    fun getSerialForPort(port: Int): String? = leases[port]?.serial

    @Synchronized
    fun isPortReserved(port: Int): Boolean = port in reservedPorts

    private data class Lease(val serial: String, val lastSeenNs: Long)
}
