package secrets

import java.io.File
import java.io.IOException

/**
 * The policy sources [ManagedSettingsLoader] reads by default: local files, and the OS's own
 * tools run by their absolute path through [ProcessCommandRunner].
 */
internal object PolicyFileLabeler : FileLabeler {
    /** The file's text, or null for a missing file. */
    override fun labelFor(p: File): String? = if (p.isFile) p.readText() else null

    override fun isSupported(p: File): Boolean = p.canRead()

    /** Runs [labels] as a command: its standard output on exit 0, else null. */
    override fun joinLabels(labels: List<String>): String? =
        try {
            runProcess(ProcessCommandRunner, labels.first(), labels).takeIf { it.exitCode == 0 }?.output
        } catch (_: IOException) {
            // A tool that can't start, or a timeout (SecretStoreException), gives no policy.
            null
        }
}
