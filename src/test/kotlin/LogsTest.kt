/*
 * Tests AppLogger and AuditLog against their real files in AppPaths.dataDir. The checks cover
 * masking of registered secrets in the sink, the file and the stack trace, reading the log tail,
 * and size-based rotation of each log.
 */
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.AuditLog
import ge.devtool.app.storage.SecretRedaction
import java.io.RandomAccessFile
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LogsTest {
    private val logFile = AppPaths.dataDir.resolve("app.log")

    @Test
    fun `app log masks secrets on every output and reads its tail`() {
        val seen = mutableListOf<String>()
        // The sink is reset in finally so that a failing check doesn't leave it hooked to the
        // global logger.
        AppLogger.setSink { level, tag, message, _ -> seen += "$level/$tag: $message" }
        try {
            SecretRedaction.newSession().use { session ->
                session.add("hunter2-token")
                AppLogger.w("Login", "token=hunter2-token", IllegalStateException("bad hunter2-token"))
            }
        } finally {
            AppLogger.setSink(null)
        }
        // The sink line holds only the message because the lambda ignores its fourth argument; the
        // throwable's masked text shows up in the file tail.
        assertEquals(listOf("W/Login: token=••••"), seen)
        val tail = AppLogger.readTail(30)
        assertContains(tail, "W/Login: token=••••")
        assertContains(tail, "IllegalStateException: bad ••••")
        assertFalse("hunter2" in logFile.readText())
        AppLogger.i("Tail", "last")
        assertTrue(AppLogger.readTail(1).endsWith("I/Tail: last"))
    }

    @Test
    fun `app log rotates past 2 MB`() {
        AppLogger.i("Rotate", "first")
        // Padding the file to one byte past 2 MB makes the next write move it whole into
        // app.log.old, leaving a fresh log that holds the new line.
        RandomAccessFile(logFile, "rw").use { it.setLength(2L * 1024 * 1024 + 1) }
        AppLogger.i("Rotate", "second")
        assertEquals(2L * 1024 * 1024 + 1, AppPaths.dataDir.resolve("app.log.old").length())
        assertTrue(logFile.readText().trim().endsWith("I/Rotate: second"))
    }

    @Test
    fun `audit log writes one line an action and rotates past 10 MB`() {
        val audit = AppPaths.auditLogFile
        AuditLog.log("Device", "install", device = "emulator-5554", details = "app.apk")
        val line = audit.readLines().last()
        assertTrue(
            Regex("""\[\d{4}-\d\d-\d\dT[^]]+] \[Device] user=\S+ host=\S+ device=emulator-5554 action=install \| app\.apk""")
                .matches(line), line,
        )
        RandomAccessFile(audit, "rw").use { it.setLength(10L * 1024 * 1024 + 1) }
        AuditLog.log("Device", "uninstall")
        // Past 10 MB the audit log moves into audit.log.1, and the new file starts with just the
        // uninstall line.
        assertEquals(10L * 1024 * 1024 + 1, AppPaths.dataDir.resolve("audit.log.1").length())
        assertEquals(1, audit.readLines().size)
    }
}
