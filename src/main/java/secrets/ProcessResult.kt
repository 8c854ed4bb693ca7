package secrets

/**
 * What running a subprocess came to: its exit code, if any, and what it printed to standard
 * output and standard error.
 */
class ProcessResult(val exitCode: Int?, val output: String, val errorOutput: String)
