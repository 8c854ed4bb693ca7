/*
 * Answers ManagedSettingsLoader's policy reads from disk and from OS tools, so that every failure
 * shows up as null instead of an exception.
 */
package secrets

import java.io.File
import java.io.IOException

/**
 * The policy sources [ManagedSettingsLoader] reads by default: local files, and the OS's own
 * tools run by their absolute path through [ProcessCommandRunner].
 */
internal object DefaultManagedPolicyRunner : ManagedPolicyRunner {
    /** The file's text, or null for a missing file. */
    override fun readText(file: File): String? = if (file.isFile) file.readText() else null

    override fun isReadable(file: File): Boolean = file.canRead()

    /** Runs [args] as a command: its standard output on exit 0, else null. */
    override fun runTool(args: List<String>): String? =
        try {
            // The first argument is passed separately alongside the full list, so args must hold
            // at least the program; an empty list throws from first().
            runProcess(ProcessCommandRunner, args.first(), args).takeIf { it.exitCode == 0 }?.output
        } catch (_: IOException) {
            // A tool that can't start, or a timeout (SecretStoreException), gives no policy.
            null
        }
}
