/*
 * Tests the flavor and folder choice made at startup, which only a new JVM shows, so each case
 * runs FolderProbe in a child process. The child gets this JVM's classpath, a temporary user.home
 * and XDG folders under it, and it prints name, port, data folder and cache folder, one per line,
 * for the test to destructure.
 */
import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Prints what a fresh JVM decides about its flavor and folders. */
object FolderProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        println(AppFlavor.appName)
        println(AppFlavor.port)
        println(AppPaths.dataDir)
        println(AppPaths.cacheDir)
    }
}

class FlavorAndDataFolderTest {
    @TempDir
    lateinit var home: File

    private val data get() = home.resolve("data")

    private fun probe(vararg options: String): List<String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=$home") +
            options + FolderProbe::class.java.name
        // Standard error is discarded, so a failing child shows only as a nonzero exit in the
        // assertion below.
        val builder = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.environment() += mapOf("XDG_DATA_HOME" to "$data", "XDG_CACHE_HOME" to "${home.resolve("cache")}")
        val process = builder.start()
        // All output is read before waitFor, so a child that fills its pipe can't block.
        return process.inputStream.bufferedReader().readLines().also { assertEquals(0, process.waitFor()) }
    }

    @Test
    fun `release build moves the legacy devtool folders`() {
        data.resolve("devtool").mkdirs()
        data.resolve("devtool/notes.txt").writeText("n")
        home.resolve("cache/devtool").mkdirs()
        // With no flavor flag the release name and port are chosen, and the existing devtool
        // folder is moved into the new data folder.
        val (name, port, dataDir, cacheDir) = probe()
        assertEquals("Dev Scenario" to "27080", name to port)
        assertEquals(data.resolve("devscenario").path, dataDir)
        assertEquals(home.resolve("cache/devscenario").path, cacheDir)
        assertEquals("n", data.resolve("devscenario/notes.txt").readText())
        assertFalse(data.resolve("devtool").exists())
    }

    @Test
    fun `a live old instance keeps the legacy folder`() {
        data.resolve("devtool").mkdirs()
        // The pid is the test JVM's, which is another live process from the child's view, so the
        // legacy folder is kept.
        data.resolve("devtool/app.instance").writeText("${ProcessHandle.current().pid()}")
        assertEquals(data.resolve("devtool").path, probe()[2])
        assertFalse(data.resolve("devscenario").exists())
    }

    @Test
    fun `dev build copies release data minus reserved entries`() {
        val release = data.resolve("devscenario").apply { resolve("plugins").mkdirs() }
        listOf("ui_prefs.json", "secrets.json", "app.log", "hierarchy-1.xml", "plugins/p.jar")
            .forEach { release.resolve(it).writeText(it) }
        // The dev flag switches the name, port and folder; only ui_prefs.json is copied, while
        // secrets, the log, the hierarchy dump and plugins stay behind.
        val (name, port, dataDir) = probe("-Ddevscenario.flavor=dev")
        assertEquals("Dev Scenario (Dev)" to "27081", name to port)
        val dev = data.resolve("devscenario-dev")
        assertEquals(dev.path, dataDir)
        assertEquals(listOf("ui_prefs.json"), dev.list()!!.toList())
        assertTrue(release.resolve("secrets.json").exists())
    }
}
