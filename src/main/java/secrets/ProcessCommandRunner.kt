package secrets

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Runs a child process with a bounded lifetime. stdout and stderr are
* drained in parallel with the wait, so a full pipe buffer can't block the
* child while the parent waits for it. */
internal object ProcessCommandRunner : CommandRunner {
    override fun run(
        args: List<String>,
        input: String,
        timeoutMillis: Long,
    ): ProcessResult {
        val process = ProcessBuilder(args).start()
        // Both readers start before stdin is written, so a child that fills stdout or stderr while
        // still reading its input can't deadlock.
        val out = CompletableFuture.supplyAsync { process.inputStream.readBytes() }
        val err = CompletableFuture.supplyAsync { process.errorStream.readBytes() }
        try {
            // The child may exit before it consumes its input; a broken pipe
            // here is ignored and the failure shows up as the exit code.
            process.outputStream.use { it.write(input.toByteArray()) }
        } catch (_: IOException) {
        }
        // use closes stdin before the wait starts, so the child sees end of input.
        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
            // The child is killed at once. The reader futures end when its pipes close.
            process.destroyForcibly()
            // No captured output on a timeout.
            return ProcessResult(null, "", "")
        }
        return ProcessResult(
            process.exitValue(),
            decode(out),
            decode(err),
        )
    }

    private fun decode(future: CompletableFuture<ByteArray>): String = try {
        // decodeToString replaces malformed UTF-8 instead of throwing.
        future.get(1L, TimeUnit.SECONDS).decodeToString()
    } catch (_: TimeoutException) {
        // A grandchild kept the pipe open past the child's exit: better a ""
        // than a hung host.
        ""
    }
}
