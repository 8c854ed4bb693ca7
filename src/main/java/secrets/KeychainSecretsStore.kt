package secrets

import java.util.Base64

/**
 * Keeps the secrets key, base64-encoded, as a generic-password item in the
 * macOS Keychain through the `security` tool. The add goes through
 * `security -i` on stdin instead of the argument list.
 */
internal class KeychainSecretsStore(
    private val service: String,
    private val account: String,
    private val runner: CommandRunner = ProcessCommandRunner,
) : SecretStore {
    override val label: String = "keychain"

    override fun getData(): ByteArray? {
        val result = runProcess(
            runner,
            "Keychain read",
            listOf(SECURITY_TOOL, "find-generic-password", "-s", service, "-a", account, "-w"),
            timeoutMillis = 20_000,
        )
        return when (result.exitCode) {
            // trim drops surrounding whitespace such as the trailing newline that -w output ends
            // with. Text that is not base64 throws IllegalArgumentException here.
            0 -> Base64.getDecoder().decode(result.output.trim())
            // No such item.
            44 -> null
            else -> throw SecretStoreException(
                "Keychain read failed (exit ${result.exitCode}: ${firstErrorLine(result)})"
            )
        }
    }

    override fun setData(data: ByteArray) {
        // Each field goes through quote, so a value it refuses throws IllegalArgumentException
        // before the process is started.
        val lines = "add-generic-password -s ${quote(service)} -a ${quote(account)} " +
                "-w ${quote(Base64.getEncoder().encodeToString(data))}\n"
        val result = runProcess(
            runner, "Keychain add", listOf(SECURITY_TOOL, "-i"), lines,
            timeoutMillis = 20_000,
        )
        // An existing item is never overwritten. The add fails with exit 45 instead.
        when (result.exitCode) {
            0 -> Unit
            // The item already exists.
            45 ->
                throw SecretStoreException(
                    "the Keychain already has a secrets key item, which couldn't be read"
                )
            else ->
                throw SecretStoreException("Keychain add failed (exit ${result.exitCode})")
        }
    }

    /** Double-quoted string for the `-i` command language. A value with a
     * quote, a backslash or a line break is refused before writing. */
    private fun quote(value: String): String {
        // Inside double quotes these characters would end the value or the command line, so they
        // are refused rather than escaped.
        require(value.none { it == '\\' || it == '"' || it == '\n' || it == '\r' }) {
            "unsupported character in a Keychain field"
        }
        return "\"$value\""
    }

    companion object {
        private const val SECURITY_TOOL = "/usr/bin/security"
    }
}
