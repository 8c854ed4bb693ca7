/*
 * Checks the app-wide services: the notification and message streams, the event bus, pending
 * writes, port leases and macOS detection. These are process-wide objects. So collect subscribes
 * before anything is emitted, and the port reservations are cleared after each test. Lease times
 * are passed in as nanoseconds, which lets expiry be tested without waiting.
 */
import ge.devtool.app.model.AppEvent
import ge.devtool.app.storage.AppNotifications
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import secrets.AppNotification
import secrets.EventBus
import secrets.PendingWrites
import secrets.PlatformInfo
import secrets.PortLeases
import secrets.Severity

class ServicesTest {
    private fun <T> collect(flow: Flow<T>, count: Int, emit: () -> Unit): List<T> = runBlocking {
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before emit runs and no value is missed.
        val received = async(start = CoroutineStart.UNDISPATCHED) { flow.take(count).toList() }
        emit()
        received.await()
    }

    @AfterTest
    fun releasePorts() = PortLeases.resetReservedPorts()

    @Test
    fun `notifications and messages go to their own streams with severities`() {
        // emitMessage goes to the message stream, so only the three severity calls arrive here.
        val notes = collect(AppNotifications.notificationFlow, 3) {
            AppNotifications.emitMessage(AppNotification("a message"))
            AppNotifications.warn("disk low", "2 MB left")
            AppNotifications.success("saved")
            AppNotifications.error("Tag", "install failed", IllegalStateException())
        }
        assertEquals(
            listOf(
                AppNotification("disk low", Severity.WARNING, "2 MB left"),
                AppNotification("saved", Severity.SUCCESS),
                AppNotification("install failed", Severity.ERROR, "IllegalStateException"),
            ),
            notes,
        )
        assertEquals(listOf(AppNotification("hi")), collect(AppNotifications.messageFlow, 1) {
            AppNotifications.emitMessage(AppNotification("hi"))
        })
    }

    data class DeviceConnected(val serial: String) : AppEvent

    @Test
    fun `event bus delivers published events to subscribers`() {
        val events = collect(EventBus.sharedEvents, 2) {
            EventBus.publish(DeviceConnected("a"))
            EventBus.publish(DeviceConnected("b"))
        }
        assertEquals(listOf(DeviceConnected("a"), DeviceConnected("b")), events)
    }

    @Test
    fun `flushAll runs every writer even when one fails`() {
        val written = mutableListOf<String>()
        // The failing writer is registered first, so the working one runs only if flushAll carries
        // on past the exception.
        val failing = PendingWrites.PendingWrite { throw IllegalStateException("disk full") }
        val working = PendingWrites.PendingWrite { written += "settings" }
        PendingWrites.register(failing)
        PendingWrites.register(working)
        PendingWrites.flushAll()
        assertEquals(listOf("settings"), written)
    }

    @Test
    fun `port leases reuse, fill reserved ports and take over after 60 s`() {
        PortLeases.setReservedPorts(listOf(5000, 5001))
        assertTrue(PortLeases.isPortReserved(5001))
        assertEquals(5000, PortLeases.acquirePort("a", nowNs = 0))
        assertEquals(5001, PortLeases.acquirePort("b", nowNs = 1))
        // A serial that already holds a lease gets the same port back.
        assertEquals(5000, PortLeases.acquirePort("a", nowNs = 2))
        // a was last touched at 2 ns (just under 60 s ago) and b at 1 ns (exactly 60 s ago), so a
        // lease must be more than 60 s old to be taken over.
        assertNull(PortLeases.acquirePort("c", nowNs = 60_000_000_001))
        PortLeases.renewLease("b", nowNs = 30_000_000_000)
        // a's lease is now 60.000000001 s old and b was renewed at 30 s, so c takes over port
        // 5000.
        assertEquals(5000, PortLeases.acquirePort("c", nowNs = 60_000_000_003))
        assertEquals("c", PortLeases.getSerialForPort(5000))
        // b still holds 5001 because its renewed lease has not expired.
        assertEquals(5001, PortLeases.acquirePort("b", nowNs = 60_000_000_004))
        val free = PortLeases.findFreePorts(3)
        // The three ports returned are all different.
        assertEquals(3, free.toSet().size)
    }

    @Test
    fun `macOS is told by its names`() {
        assertTrue(PlatformInfo.isMacOsName("Mac OS X"))
        assertTrue(PlatformInfo.isMacOsName("Darwin"))
        assertFalse(PlatformInfo.isMacOsName("Linux"))
        // This is evaluated for the machine running the test, so the test expects a host that is
        // not macOS.
        assertFalse(PlatformInfo.isMacOs)
    }
}
