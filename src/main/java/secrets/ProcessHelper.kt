/*
 * Runs a command and turns a null exit code, which ProcessCommandRunner returns on timeout, into a
 * SecretStoreException.
 */
package secrets

internal fun runProcess(
    runner: CommandRunner,
    label: String,
    args: List<String>,
    input: String = "",
    timeoutMillis: Long = 5_000,
): ProcessResult {
    val result = runner.run(args, input, timeoutMillis)
    if (result.exitCode == null) {
        throw SecretStoreException(
            "$label timed out after ${timeoutMillis / 1000} s"
        )
    }
    return result
}

/**
 * Returns the first non-blank stderr line, trimmed and capped at 200 characters, or an empty
 * string if there is none.
 */
internal fun firstErrorLine(result: ProcessResult): String =
    result.errorOutput.lineSequence()
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .trim()
        .take(200)
