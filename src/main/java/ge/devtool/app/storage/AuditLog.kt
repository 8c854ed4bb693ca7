package ge.devtool.app.storage

import java.io.File
import java.io.FileWriter
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Simple append-only audit log for security-relevant actions.
 * Thread-safe, writes to the audit log file in the app data directory.
 */
object AuditLog {
    private val auditFile: File get() = AppPaths.auditLogFile
    /**
     * Local time with milliseconds and the zone offset, for example ".123+04:00" at the end.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault())
    private val lock = Any()
    /**
     * Looked up once. If the host name lookup throws, every line reports "unknown".
     */
    private val hostName by lazy {
        try {
            InetAddress.getLocalHost().hostName
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Log an audit event.
     * @param tag category
     * @param action what happened
     * @param device optional device serial
     * @param details optional extra info
     */
    fun log(tag: String, action: String, device: String? = null, details: String? = null) {
        // The line is built outside the lock, so two threads may write their lines in the opposite
        // order to their timestamps.
        val timestamp = formatter.format(Instant.now())
        val user = System.getProperty("user.name") ?: "unknown"
        val line = buildString {
            append("[$timestamp] ")
            append("[$tag] ")
            append("user=$user host=$hostName ")
            if (device != null) append("device=$device ")
            append("action=$action")
            if (details != null) append(" | $details")
        }
        synchronized(lock) {
            try {
                // The audit file lives directly in dataDir, so the folder must exist before
                // appending.
                AppPaths.dataDir.mkdirs()
                // Rotate if too large (>10 MB)
                if (auditFile.exists() && auditFile.length() > 10 * 1024 * 1024) {
                    // Rotation happens past 10,485,760 bytes. Only one old generation is kept: the
                    // previous audit.log.1 is deleted first. If the rename fails, appending
                    // continues on the large file.
                    val rotated = File(auditFile.parentFile, "audit.log.1")
                    rotated.delete()
                    auditFile.renameTo(rotated)
                }
                // Opened in append mode, one UTF-8 line per call. The lock only orders writers
                // within this process.
                FileWriter(auditFile, Charsets.UTF_8, true).use { it.appendLine(line) }
            } catch (_: Exception) {
                // Best effort — don't crash the app over audit logging
            }
        }
    }
}
