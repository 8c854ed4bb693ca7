package ge.devtool.app.storage

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Persists application log messages to a file in the data directory.
 * Call [d], [w], [e], [i] from anywhere in the app.
 * Rotates the file when its size limit is reached.
 */
object AppLogger {

    private val logFile: File
        get() = AppPaths.dataDir.resolve("app.log")

    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    @Volatile
    private var consoleEnabled: Boolean = true

    @Volatile
    private var sink: ((level: String, tag: String, message: String, throwable: Throwable?) -> Unit)? = null

    /** Enables or disables console output. Enabled by default. */
    fun setConsoleEnabled(enabled: Boolean) {
        consoleEnabled = enabled
    }

    /**
     * Installs (or clears) an additional output sink that receives every redacted log message and
     * the associated [Throwable].
     *
     * The sink is called after the console output (if enabled) and before the file write.
     * Exceptions thrown by the sink are ignored. Call with `null` to uninstall.
     *
     * ```kotlin
     * AppLogger.setSink { level, tag, msg, t -> myCustomHandler(level, tag, msg, t) }
     * ```
     */
    fun setSink(sink: ((level: String, tag: String, message: String, throwable: Throwable?) -> Unit)?) {
        this.sink = sink
    }

    private val lock = Any()

    /** Logs a debug-level message. */
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        write("D", tag, message, throwable)
    }

    /** Logs a warning.  */
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        write("W", tag, message, throwable)
    }

    /** Logs an error. */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        write("E", tag, message, throwable)
    }

    /** Logs an info-level message. */
    fun i(tag: String, message: String) {
        write("I", tag, message, null)
    }

    /**
     * Returns the last [lines] lines of the log file, or a placeholder if it doesn't exist yet.
     */
    fun readTail(lines: Int): String {
        val file = logFile
        if (!file.exists()) return "(log file not created yet — no messages logged)"
        return try {
            // Loads the whole file into memory, which rotation keeps near 2 MB. takeLast(0) yields
            // an empty string, while a negative count throws and ends up as the error text below.
            file.readLines().takeLast(lines).joinToString("\n")
        } catch (e: Exception) {
            "Error reading log: ${e.message}"
        }
    }

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        val timestamp = LocalDateTime.now().format(timestampFormat)
        // Console, sink and file all get the redacted text. The sink, however, still receives the
        // raw throwable.
        val redacted = SecretRedaction.redact(message)
        val line = "$timestamp $level/$tag: $redacted"
        val stackText = throwable?.let {
            buildString {
                appendLine(SecretRedaction.redact(it.toString()))
                // Only the first 10 frames are kept, and causes are not followed. With a null
                // throwable, stackText stays empty.
                it.stackTrace.take(10).forEach { frame -> appendLine("    at $frame") }
            }
        }.orEmpty()

        // Console output — independent of file I/O.
        if (consoleEnabled) {
            println(line)
            if (stackText.isNotBlank()) print(stackText)
        }

        // Optional custom sink.
        sink?.runCatching { invoke(level, tag, redacted, throwable) }

        // File output — rotated once larger than 2 MB.
        synchronized(lock) {
            try {
                AppPaths.dataDir.mkdirs()
                // The size check comes before the append, so the file can pass 2,097,152 bytes by
                // one entry.
                rotateIfNeeded()
                PrintWriter(FileWriter(logFile, Charsets.UTF_8, true)).use { w ->
                    w.println(line)
                    if (stackText.isNotBlank()) {
                        w.print(stackText)
                    }
                }
            } catch (_: Exception) {
                // Never let file logging break the app further.
            }
        }
    }

    private fun rotateIfNeeded() {
        val file = logFile
        if (file.exists() && file.length() > 2 * 1024 * 1024L) {
            val old = AppPaths.dataDir.resolve("app.log.old")
            // The target is deleted first because File.renameTo may fail on an existing file on
            // some platforms. Only one old generation is kept. If the rename fails, logging
            // continues into the same file.
            old.delete()
            file.renameTo(old)
        }
    }

}
