/*
 * Tests AppDirs: per-OS folder lookup, and moving, copying and guarding the data folder. Lookup is
 * driven by an OS name, a home of /h and a map lookup passed as the environment, so no real
 * variables are read. The filesystem tests use a JUnit temporary folder, and the instance test
 * starts a real sleep process.
 */
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import secrets.AppDirs

class AppDirsTest {
    @TempDir
    lateinit var tmp: File

    /**
     * The map's get is passed as the environment reader, so any name missing from the pairs reads
     * as null.
     */
    private fun dirs(os: String, vararg env: Pair<String, String>) = AppDirs(os, File("/h"), mapOf(*env)::get)

    @Test
    fun `each OS has its folders and env fallbacks`() {
        val windows = dirs("Windows 10", "LOCALAPPDATA" to "/l", "APPDATA" to "/a")
        // On Windows the cache sits under the data folder in a cache subfolder. The data base is
        // LOCALAPPDATA first, APPDATA when that is blank, and home when neither is set; with only
        // TEMP set, the cache goes under TEMP.
        assertEquals(File("/l/app"), windows.dataDir("app"))
        assertEquals(File("/l/app/cache"), windows.cacheDir("app"))
        // A blank variable counts as unset.
        assertEquals(File("/a/app"), dirs("Windows 10", "LOCALAPPDATA" to " ", "APPDATA" to "/a").dataDir("app"))
        assertEquals(File("/t/app/cache"), dirs("Windows 10", "TEMP" to "/t").cacheDir("app"))
        assertEquals(File("/h/app"), dirs("Windows 10").dataDir("app"))
        assertEquals(File("/h/Library/Application Support/app"), dirs("Mac OS X").dataDir("app"))
        assertEquals(File("/h/Library/Caches/app"), dirs("Mac OS X").cacheDir("app"))
        val xdg = dirs("Linux", "XDG_DATA_HOME" to "/x", "XDG_CACHE_HOME" to "/c")
        // Linux follows the XDG variables and falls back to .local/share and .cache under home.
        assertEquals(File("/x/app"), xdg.dataDir("app"))
        assertEquals(File("/c/app"), xdg.cacheDir("app"))
        assertEquals(File("/h/.local/share/app"), dirs("Linux").dataDir("app"))
        assertEquals(File("/h/.cache/app"), dirs("Linux").cacheDir("app"))
    }

    @Test
    fun `moveDirectory moves, keeps a held folder and reports a failed move`() {
        val old = tmp.resolve("old").apply { mkdirs(); resolve("a.txt").writeText("a") }
        val failures = mutableListOf<Throwable>()
        // A guard returning true refuses the move, and the old folder is returned and left in
        // place.
        assertEquals(old, AppDirs.moveDirectory(old, tmp.resolve("new"), { true }, failures::add))
        assertTrue(old.isDirectory)

        val missingParent = tmp.resolve("missing/new")
        // A target under a missing parent fails; the error goes to the failure callback, and the
        // old folder is returned instead of an exception being thrown.
        assertEquals(old, AppDirs.moveDirectory(old, missingParent, { false }, failures::add))
        assertIs<java.nio.file.NoSuchFileException>(failures.single())

        assertEquals(tmp.resolve("new"), AppDirs.moveDirectory(old, tmp.resolve("new"), { false }, failures::add))
        assertEquals("a", tmp.resolve("new/a.txt").readText())
        assertFalse(old.exists())
    }

    @Test
    fun `copyDirectory leaves out ignored names, once`() {
        val source = tmp.resolve("src").apply { resolve("plugins").mkdirs() }
        source.resolve("keep.json").writeText("k")
        source.resolve("sub").mkdirs()
        source.resolve("sub/deep.txt").writeText("d")
        source.resolve("secrets.json").writeText("s")
        source.resolve("plugins/p.jar").writeText("p")
        val target = tmp.resolve("dst")
        AppDirs.copyDirectory(source, target, { it == "secrets.json" || it == "plugins" }, { throw it })
        assertEquals(setOf("keep.json", "sub/deep.txt"), target.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(target).path }.toSet())
        source.resolve("later.txt").writeText("l")
        // A second copy into the existing target copies nothing, even with no filter, so later
        // files are never added.
        AppDirs.copyDirectory(source, target, { false }, { throw it })
        assertFalse(target.resolve("later.txt").exists())
    }

    @Test
    fun `isInstanceRunning counts only another live process`() {
        val instance = tmp.resolve("app.instance")
        assertFalse(AppDirs.isInstanceRunning(tmp))
        instance.writeText("not-a-pid")
        // Text that isn't a pid, and this JVM's own pid, both count as not running.
        assertFalse(AppDirs.isInstanceRunning(tmp))
        instance.writeText("${ProcessHandle.current().pid()}")
        assertFalse(AppDirs.isInstanceRunning(tmp))
        val other = ProcessBuilder("sleep", "30").start()
        try {
            // Text after the pid is ignored, so "<pid> extra" still finds the live process.
            instance.writeText("${other.pid()} extra")
            assertTrue(AppDirs.isInstanceRunning(tmp))
        } finally {
            other.destroyForcibly().waitFor()
        }
        assertFalse(AppDirs.isInstanceRunning(tmp))
        // The check leaves the instance file in place even after its process has died.
        assertTrue(Files.exists(instance.toPath()))
    }
}
