/*
 * Replaces a file's contents by writing a temporary sibling file and moving it over the target,
 * atomically where the file system allows.
 */
package secrets

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object AtomicFiles {

    fun writeAtomically(file: File, text: String) {
        val parent = file.absoluteFile.parentFile
        parent.mkdirs()
        // The temp file sits in the target's own directory so the move stays within one file
        // system, and its dot-prefixed name keeps it apart from the target.
        val temp = File.createTempFile(".${file.name}.", ".tmp", parent)
        val tempPath = temp.toPath()
        commitTempFile(tempPath, file) {
            writeTextFile(temp, text)
        }
    }

    private fun writeTextFile(file: File, text: String) {
        file.writeText(text)
    }

    /**
     * Any exception from writeTemp or the move propagates, but the finally block still runs; after
     * a successful move the temp path is gone, so the deletion only matters on failure.
     */
    fun commitTempFile(tempPath: Path, file: File, writeTemp: () -> Unit) {
        try {
            writeTemp()
            try {
                Files.move(
                    tempPath,
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain replacing move where the file system can't move atomically.
                Files.move(tempPath, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            runCatching { Files.deleteIfExists(tempPath) }
                .onFailure { error ->
                    AppLogger.w("AtomicFiles", "Couldn't remove temporary file $tempPath: ${error.message}")
                }
        }
    }
}
