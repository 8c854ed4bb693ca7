package ge.devtool.app.storage

import secrets.SecureFiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Reactive JSON store backed by a local file.
 *
 * StateFlow value ordering is deliberately separated from file I/O ordering: mutations are
 * committed in memory and assigned a monotonically increasing version under [stateLock], then the
 * latest not-yet-written version is persisted under [fileLock]. Stale background writes observe
 * an already-written version and return without touching the file.
 */
class ConfigStore<T>(
    private val fileName: String,
    private val serializer: KSerializer<T>,
    private val defaultValue: T,
    private val directory: File = AppPaths.dataDir,
) {
    /**
     * Unknown keys are ignored so a file written with extra fields still loads, and defaults are
     * encoded so the file lists every field.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    private val _state = MutableStateFlow(defaultValue)
    private val stateLock = Any()
    /**
     * Counts in-memory mutations. Each is compared with persistedVersion, the last version known
     * to be in the file; equal means there is nothing to write.
     */
    private var writeVersion = 0L
    private val fileLock = Any()
    private var persistedVersion = 0L
    /**
     * Set when the file exists but couldn't be read, or couldn't be moved aside after a failed
     * parse. While set, [writeIfChanged] refuses to write so we don't clobber data we merely
     * couldn't read; the in-memory copy still tracks mutations and the next [load] clears the flag.
     */
    private var loadFailed = false
    val state: StateFlow<T> = _state.asStateFlow()

    val value: T
        get() = _state.value

    init {
        // The result is ignored; if the directory can't be created, later writes fail and are
        // logged by their callers.
        directory.mkdirs()
    }

    private fun file(): File = File(directory, fileName)

    /**
     * Loads settings file content into memory without rewriting the file. If no file exists yet,
     * the defaults are served in memory.
     */
    fun load(): T = synchronized(fileLock) {
        // Cleared first so that a load that succeeds turns writes back on.
        loadFailed = false
        val f = file()
        if (!f.exists()) {
            // storeValue marks defaults as already persisted, so no file is created until the
            // first real mutation.
            return storeValue(defaultValue)
        }

        // MissingFieldException is a SerializationException; bad numeric/enum values surface as IAE.
        val text = try {
            f.readText()
        } catch (e: IOException) {
            // The file exists but couldn't be read: serve defaults in memory and block writes
            // until a later load, so the unread content isn't overwritten.
            AppLogger.e("ConfigStore", "$fileName: read error; using defaults, saves paused until the next load", e)
            loadFailed = true
            return storeValue(defaultValue)
        }
        try {
            storeValue(json.decodeFromString(serializer, text))
        } catch (e: SerializationException) {
            onLoadError(e)
        } catch (e: IllegalArgumentException) {
            onLoadError(e)
        }
    }

    private fun onLoadError(e: Exception): T {
        AppLogger.e("ConfigStore", "$fileName: load error", e)
        // If the move succeeded, the path is free and writes stay on, so the next save starts a
        // fresh file.
        if (!backupCorruptFile()) {
            // The file can't be parsed and we couldn't move it aside. Serve defaults in memory but
            // refuse to write, otherwise the next save would overwrite it with them.
            loadFailed = true
        }
        return storeValue(defaultValue)
    }

    private fun storeValue(newValue: T): T {
        // Lock order is always fileLock, then stateLock (load and writeIfChanged both take them
        // that way), so the two never deadlock.
        synchronized(stateLock) {
            _state.value = newValue
            // Marking the loaded value as persisted makes background writes queued before the load
            // find nothing newer and skip. They can't overwrite the content just read.
            writeVersion++
            persistedVersion = writeVersion
        }
        return newValue
    }

    /** Move an unreadable file aside so the next save starts clean instead of rebuilding its garbage. */
    private fun backupCorruptFile(): Boolean {
        // The timestamp suffix keeps repeated failures from colliding, since Files.move without
        // REPLACE_EXISTING fails if the target exists.
        val backup = File(directory, "$fileName.corrupt-${System.currentTimeMillis()}")
        return try {
            Files.move(file().toPath(), backup.toPath())
            AppLogger.w("ConfigStore", "$fileName: unreadable, kept as ${backup.name}; using defaults")
            true
        } catch (e: Exception) {
            AppLogger.e("ConfigStore", "$fileName: could not keep the unreadable file", e)
            false
        }
    }

    /** Replaces the in-memory value and persists synchronously; returns once the save attempt is
     *  done. Errors are logged, not rethrown.
     *
     *  RISKS:
     *  - Synchronous file I/O on the calling thread. The method does NOT check the calling
     *    dispatcher at runtime, so misuse is a silent performance regression, not an error.
     */
    fun save(newValue: T) {
        // The value is committed in memory before the write, so collectors see it even when the
        // write fails or is refused.
        setValueInternal(newValue)
        try {
            writeIfChanged()
        } catch (e: Exception) {
            AppLogger.e("ConfigStore", "$fileName: save error", e)
        }
    }

    /**
     * Replaces the in-memory value and persists synchronously on the caller's thread, reporting
     * whether the file was actually written. A save refused because the file couldn't be read, or
     * one that failed, returns `false`.
     *
     * RISKS:
     *  - Synchronous file I/O on the calling thread.
     *  - The exceptions thrown by [writeIfChanged] are caught and logged, not rethrown; if the
     *    caller needs to know whether the write succeeded it must check the return value.
     */
    fun saveNow(newValue: T): Boolean {
        setValueInternal(newValue)
        return try {
            // Returns true also when another writer already persisted this version, and false when
            // writes are paused after a failed load.
            writeIfChanged()
        } catch (e: Exception) {
            AppLogger.e("ConfigStore", "$fileName: save error", e)
            false
        }
    }

    /** Replaces the value and persists it in the background. */
    fun saveAsync(newValue: T) {
        setValueInternal(newValue)
        saveInBackground()
    }

    fun update(transform: (T) -> T) {
        synchronized(stateLock) {
            // The transform runs under stateLock, so concurrent updates each see the previous
            // result and none is lost. It also delays other mutations and write snapshots while it
            // runs.
            _state.value = transform(_state.value)
            writeVersion++
        }
        // Several quick updates may launch several writes. The first to take fileLock writes the
        // latest version and the rest return without I/O.
        saveInBackground()
    }

    /**
     * Synchronously persists the current in-memory value, regardless of any scheduled background
     * write.
     */
    fun flush() {
        try {
            writeIfChanged()
        } catch (e: Exception) {
            AppLogger.e("ConfigStore", "$fileName: save error", e)
        }
    }

    fun exists(): Boolean = file().exists()

    // Sync the in-memory value and bump the version; the write reads the latest version before
    // serializing, so it never drops an update or persists stale state.
    private fun setValueInternal(newValue: T) {
        synchronized(stateLock) {
            _state.value = newValue
            writeVersion++
        }
    }

    // Writes on the shared IO scope; a write pass is a no-op if its version was already persisted.
    private fun saveInBackground() {
        ioScope.launch {
            try {
                writeIfChanged()
            } catch (e: Exception) {
                AppLogger.e("ConfigStore", "$fileName: async save error", e)
            }
        }
    }

    /** Writes only if [writeVersion] advanced since the last successful save. */
    private fun writeIfChanged(): Boolean = synchronized(fileLock) {
        // Value and version are read together so the recorded version always matches the content
        // written.
        val (snapshot, version) = synchronized(stateLock) { _state.value to writeVersion }
        // For example, if version 5 is already in the file, queued writes for versions 3 and 4
        // return here.
        if (version <= persistedVersion) return true
        if (loadFailed) {
            // The file couldn't be read, so it holds unknown data; writing the stand-in defaults
            // would clobber it. Skip; the current value is served in memory until the next load.
            AppLogger.w("ConfigStore", "$fileName: not saved; the file couldn't be read, so it is kept until the next load")
            return false
        }
        // If this throws, persistedVersion isn't advanced, so the same version is retried by the
        // next write.
        SecureFiles.writeAtomically(file(), json.encodeToString(serializer, snapshot))
        persistedVersion = version
        return true
    }

    private companion object {
        /**
         * Shared by all stores. The supervisor keeps one failed write from cancelling the others.
         */
        val ioScope = supervisedScope(Dispatchers.IO)
    }
}
