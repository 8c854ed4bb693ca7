/*
 * Tests the layout AppPaths builds under its data folder, the owner-only modes that ensureDirs and
 * secureDataEntries set, and the size and clear helpers for caches, updates and artifacts. The
 * first test expects XDG_DATA_HOME to be set, and the mode checks need a POSIX filesystem.
 */
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Renders POSIX permissions as text such as rw-------; FilesTest uses it as well.
 */
fun File.mode(): String = PosixFilePermissions.toString(Files.getPosixFilePermissions(toPath()))

class AppPathsTest {
    private val data = AppPaths.dataDir

    @Test
    fun `named entries sit under the data folder and ensureDirs makes them owner-only`() {
        assertEquals(File(System.getenv("XDG_DATA_HOME"), "devscenario"), data)
        assertEquals(data.resolve("projects/p1/flows_data.json"), AppPaths.flowsDataFile("p1"))
        data.mkdirs()
        val loose = data.resolve("ui_prefs.json").apply { writeText("{}") }
        Files.setPosixFilePermissions(loose.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
        val plugin = AppPaths.pluginsDir.resolve("p.jar")
        AppPaths.ensureDirs()
        plugin.writeText("p")
        // The jar is loosened after ensureDirs, so only secureDataEntries can have tightened it,
        // which shows that call reaches into the plugins folder.
        Files.setPosixFilePermissions(plugin.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"))
        AppPaths.secureDataEntries()
        listOf(AppPaths.flowsTmpDir, AppPaths.apkDownloads, AppPaths.accessibilityReportsDir)
            .forEach { assertEquals("rwx------", it.mode()) }
        assertEquals("rw-------", loose.mode())
        assertEquals("rw-------", plugin.mode())
        assertTrue(AppPaths.projectDataDir(null).isDirectory)
    }

    @Test
    fun `cache sizes count every file and clears free them`() {
        // Clearing first makes the sizes below count only the files this test writes.
        AppPaths.clearApkAndFridaCaches()
        AppPaths.apkDownloads.resolve("a/b.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)) }
        data.resolve("frida").mkdirs()
        data.resolve("frida/server").writeBytes(ByteArray(50))
        data.resolve("pulled_dbs").writeBytes(ByteArray(25))
        // 100 + 50 + 25 = 175: the nested apk, the file in the server folder and the loose
        // pulled_dbs file all count.
        assertEquals(175, AppPaths.cacheSizeBytes())
        assertEquals(175, AppPaths.clearApkAndFridaCaches())
        assertTrue(AppPaths.apkDownloads.list()!!.isEmpty())
        assertFalse(data.resolve("frida").exists())
        assertEquals(0, AppPaths.cacheSizeBytes())

        AppPaths.clearUpdates()
        AppPaths.updatesDir.resolve("u.zip").apply { parentFile.mkdirs(); writeBytes(ByteArray(10)) }
        assertEquals(10, AppPaths.updatesSize())
        assertEquals(10, AppPaths.clearUpdates())
        assertEquals(0, AppPaths.updatesSize())

        AppPaths.e2eRunnerArtifactsDir.deleteRecursively()
        assertEquals(0, AppPaths.clearE2eArtifacts())
        AppPaths.e2eRunnerArtifactsDir.resolve("run/shot.png").apply { parentFile.mkdirs(); writeBytes(ByteArray(7)) }
        assertEquals(7, AppPaths.e2eArtifactsSize())
        assertEquals(7, AppPaths.clearE2eArtifacts())
        // Clearing the artifacts removes their files but keeps the folder itself.
        assertTrue(AppPaths.e2eRunnerArtifactsDir.isDirectory)
    }
}
