/*
 * Checks the file helpers in a temporary folder: atomic writes create missing parents and leave
 * only the target behind, and the secure variants give owner-only modes.
 */
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import secrets.AtomicFiles
import secrets.SecureFiles

class FilesTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `atomic writes replace the whole file and leave no temp file`() {
        val file = tmp.resolve("new/settings.json")
        AtomicFiles.writeAtomically(file, "one")
        AtomicFiles.writeAtomically(file, "two")
        assertEquals("two", file.readText())
        // Only settings.json is listed, so neither write left a temporary file behind.
        assertEquals(listOf("settings.json"), file.parentFile.list()!!.toList())
    }

    @Test
    fun `secure writes and restrictions are owner-only`() {
        val file = tmp.resolve("secrets.key")
        SecureFiles.writeAtomically(file, "k")
        assertEquals("rw-------", file.mode())
        val dir = tmp.resolve("shared").apply { mkdirs() }
        Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
        assertTrue(SecureFiles.restrictPermissions(dir))
        assertEquals("rwx------", dir.mode())
        val target = tmp.resolve("target").apply { writeText("t") }
        Files.setPosixFilePermissions(target.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
        val link = Files.createSymbolicLink(tmp.resolve("link").toPath(), target.toPath()).toFile()
        // Restricting a symbolic link returns true but leaves the target's mode unchanged, so the
        // link isn't followed.
        assertTrue(SecureFiles.restrictPermissions(link))
        assertEquals("rw-r--r--", target.mode())
        // createPrivateDir builds the missing parent a as well and returns the new folder.
        assertEquals("rwx------", SecureFiles.createPrivateDir(tmp.resolve("a/b")).mode())
    }
}
