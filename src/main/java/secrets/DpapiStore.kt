package secrets

import java.io.File
import java.util.Base64

/**
 * Keeps the data in [file] as Base64 text, protected with Windows DPAPI for the current user
 * through PowerShell.
 */
class DpapiStore(
    private val file: File,
    private val commandRunner: CommandRunner = ProcessCommandRunner,
    private val shellPath: String = findPowerShell(),
) : SecretStore {

    override val label: String get() = "dpapi"

    override fun getData(): ByteArray? {
        if (!file.isFile) return null
        val encoded = file.readText().trim()
        // An empty file fails here too, because the pattern needs at least one character.
        if (!base64Pattern.matches(encoded)) throw SecretStoreException("${file.name} isn't Base64")
        return Base64.getDecoder().decode(runPowerShell("Unprotect", encoded))
    }

    override fun setData(data: ByteArray) {
        SecureFiles.writeAtomically(file, runPowerShell("Protect", Base64.getEncoder().encodeToString(data)))
    }

    /**
     * Runs ProtectedData's [action] in PowerShell over the Base64 [input], passed on stdin, and
     * returns the trimmed Base64 it prints. Fails on a non-zero exit or on empty output.
     */
    private fun runPowerShell(action: String, input: String): String {
        // The script goes in as -EncodedCommand and the data on stdin, so neither needs shell
        // quoting and the data stays off the command line.
        val result = runProcess(
            commandRunner,
            "DPAPI ${action.lowercase()}",
            listOf(
                shellPath, "-NoProfile", "-NonInteractive",
                "-EncodedCommand", encodeCommand(action),
            ),
            input,
            timeoutMillis = 20_000,
        )

        // A null exit code also counts as failure.
        if (result.exitCode != 0) {
            throw SecretStoreException("DPAPI ${action.lowercase()} failed (exit ${result.exitCode})")
        }

        val output = result.output.trim()
        if (output.isEmpty()) throw SecretStoreException("DPAPI ${action.lowercase()} returned nothing")
        return output
    }

    companion object {

        /**
         * A PowerShell script that reads Base64 from stdin, runs ProtectedData's [action] on it
         * for the current user, and writes the result as Base64; any failure exits with 3.
         */
        fun buildScript(action: String): String {
            // The action is spliced into the script text, so only these two method names are
            // allowed.
            require(action == "Protect" || action == "Unprotect")

            // The escaped dollar signs reach PowerShell as written; only the action is
            // interpolated. 'Stop' turns non-terminating errors into exceptions so the catch sees
            // them.
            return "\$ErrorActionPreference = 'Stop'; " +
                "try { " +
                "Add-Type -AssemblyName System.Security; " +
                "\$d = [Convert]::FromBase64String([Console]::In.ReadToEnd().Trim()); " +
                "\$o = [System.Security.Cryptography.ProtectedData]::$action(" +
                "\$d, \$null, [System.Security.Cryptography.DataProtectionScope]::CurrentUser); " +
                "[Console]::Out.Write([Convert]::ToBase64String(\$o)) " +
                "} catch { exit 3 }; exit 0"
        }

        /** `-EncodedCommand` takes the script as Base64 of its UTF-16LE bytes. */
        fun encodeCommand(action: String): String =
            Base64.getEncoder().encodeToString(buildScript(action).toByteArray(Charsets.UTF_16LE))

        private fun findPowerShell(): String {
            // Falls back to the usual Windows directory when SystemRoot isn't set.
            val root = System.getenv("SystemRoot") ?: "C:\\Windows"
            return "$root\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
        }

        private val base64Pattern = Regex("^[A-Za-z0-9+/=]+$")
    }
}
