/*
 * Tests ConfigStore in a JUnit temporary folder. Values saved by each route must survive into a
 * fresh instance, an unparsable file must be renamed aside with a corrupt- suffix, and a path that
 * can't be read must be left untouched.
 */
import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.io.TempDir

@Serializable
data class Prefs(val theme: String = "light", val launches: Int = 0)

class ConfigStoreTest {
    @TempDir
    lateinit var tmp: File

    /**
     * A fresh store on the same folder reads the file again, so comparing against it checks what
     * reached disk.
     */
    private fun store() = ConfigStore("prefs.json", Prefs.serializer(), Prefs(), tmp)

    @Test
    fun `values saved in every way come back from a fresh store`() {
        val store = store()
        assertEquals(Prefs(), store.load())
        assertFalse(store.exists())
        store.save(Prefs("dark"))
        assertEquals(Prefs("dark"), store().load())
        assertTrue(store.saveNow(Prefs("blue")))
        store.saveAsync(Prefs("green"))
        store.update { it.copy(launches = it.launches + 1) }
        store.update { it.copy(launches = it.launches + 1) }
        // After saveAsync and two updates, value holds a launch count of 2; flush runs before a
        // fresh store reads the file back.
        assertEquals(Prefs("green", 2), store.value)
        store.flush()
        assertEquals(Prefs("green", 2), store().load())
    }

    @Test
    fun `an unparsable file is kept aside and defaults are served`() {
        tmp.resolve("prefs.json").writeText("{ not json")
        val store = store()
        assertEquals(Prefs(), store.load())
        val kept = tmp.listFiles()!!.single { it.name.startsWith("prefs.json.corrupt-") }
        assertEquals("{ not json", kept.readText())
        assertTrue(store.saveNow(Prefs("dark")))
        assertEquals(Prefs("dark"), store().load())
    }

    @Test
    fun `a file that can't be read is never overwritten`() {
        tmp.resolve("prefs.json").mkdirs()
        val store = store()
        assertEquals(Prefs(), store.load())
        // A directory in place of the file makes saveNow return false, while value still takes the
        // new Prefs.
        assertFalse(store.saveNow(Prefs("dark")))
        assertEquals(Prefs("dark"), store.value)
        assertTrue(tmp.resolve("prefs.json").isDirectory)
    }
}
