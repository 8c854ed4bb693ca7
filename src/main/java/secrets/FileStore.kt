/*
 * Stores secret bytes as plain Base64 text in a file, restricting the file's permissions on each
 * read and writing it atomically on each save.
 */
package secrets

import java.io.File
import java.util.Base64

/** Keeps the data in [file] as unencrypted Base64 text. */
class FileStore(private val file: File) : SecretStore {
    override val label = "file"
    override val isCacheable = true

    override fun getData(): ByteArray? {
        // A missing file, or a path that isn't a regular file, means no stored data, so this gives
        // null rather than failing.
        if (!file.isFile) return null
        SecureFiles.restrictPermissions(file)
        return Base64.getDecoder().decode(file.readText().trim())
    }

    override fun setData(data: ByteArray) {
        SecureFiles.writeAtomically(file, Base64.getEncoder().encodeToString(data))
    }
}
