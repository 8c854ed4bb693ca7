package secrets

import ge.devtool.app.storage.AppLogger
import java.util.Collections
import java.util.WeakHashMap

object PendingWrites {

    // Weakly held, so registered writers don't outlive their owners.
    private val writers = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<PendingWrite, Boolean>()))

    fun register(pendingWrite: PendingWrite) {
        writers += pendingWrite
    }

    fun flushAll() {
        // Copied under the set's own lock, since iterating a synchronized set needs it.
        val snapshot = synchronized(writers) { writers.toList() }
        snapshot.forEach { writer ->
            runCatching {
                // A failing writer is logged and the rest still run.
                writer.write()
            }.onFailure { error ->
                AppLogger.e("PendingWrites", "a pending write failed", error)
            }
        }
    }

    // Flushes on a daemon thread and waits at most 5 seconds so shutdown can't hang.
    private fun flushOnShutdown() {
        val thread = Thread({ flushAll() }, "pending-writes-flush")
        thread.isDaemon = true
        thread.start()
        thread.join(5_000)
    }

    fun interface PendingWrite {
        fun write()
    }

    init {
        // Runs on first access of this object, so the hook exists only once something touches it.
        Runtime.getRuntime().addShutdownHook(Thread({ flushOnShutdown() }, "pending-writes-exit"))
    }
}
