/*
 * Checks the sealed secrets file and how it finds its key. SecretsFile keeps named secrets sealed
 * in a JSON file, using a 32-byte key from a KeyResolver. The resolver tries its stores in order
 * and remembers the ones that failed until reset. MemoryStore stands in for a system key store: it
 * counts reads and can throw on every read, which simulates a locked store. When the key can't be
 * had, reads return null, while writes throw and leave the file exactly as it was.
 */
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.SecretStore
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import secrets.FileStore
import secrets.KeyLookup
import secrets.KeyResolver
import secrets.SecretStoreException
import secrets.SecretStores
import secrets.SecretsFile

/** A key store in memory; [failing] makes every read throw. */
class MemoryStore(override val label: String, var key: ByteArray? = null, var failing: Boolean = false) :
    secrets.SecretStore {
    /**
     * Counted before any failure is thrown, so failed reads count too.
     */
    var reads = 0

    override fun getData(): ByteArray? {
        reads++
        if (failing) throw SecretStoreException("$label is locked")
        return key
    }

    override fun setData(data: ByteArray) {
        key = data
    }
}

class SecretsTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Getters, because they may be read only after JUnit has injected the temp folder.
     */
    private val json get() = tmp.resolve("secrets.json")
    private val keyFile get() = tmp.resolve("secrets.key")

    /**
     * The default resolver is opened on the temp folder; passing one in lets a test supply its own
     * stores.
     */
    private fun secretsFile(resolver: KeyResolver = SecretStores.openKeyResolver(tmp, "test")) =
        SecretsFile(json, resolver, SecretStores.secretsKeyFiles(tmp))

    @Test
    fun `SecretStore keeps secrets sealed in the data folder`() {
        SecretStore.set("a", "value-1")
        SecretStore.set("b", "value-2")
        assertEquals("value-1", SecretStore.get("a"))
        SecretStore.delete("a")
        assertNull(SecretStore.get("a"))
        assertTrue(SecretStore.isReady())
        assertFalse(SecretStore.needsMigration())
        // The key in use comes from the key file.
        assertEquals("file", SecretStore.getStoragePath())
        val data = AppPaths.dataDir
        val text = data.resolve("secrets.json").readText()
        // Neither plaintext value appears in the stored file.
        assertFalse("value-" in text)
        // Only the owner may read or write the key file.
        assertEquals("rw-------", data.resolve("secrets.key").mode())
        // A separate SecretsFile with its own resolver and no extra key files still reads value-2
        // through the key in the data folder.
        val fresh = SecretsFile(data.resolve("secrets.json"), SecretStores.openKeyResolver(data, "other"), emptyList())
        assertEquals("value-2", fresh.getSecret("b"))
    }

    @Test
    fun `a tampered entry or a wrong key does not open`() {
        val secrets = secretsFile()
        assertFalse(secrets.exists)
        secrets.setSecret("a", "value-1")
        secrets.setSecret("b", "value-2")
        val original = json.readText()
        // Captures each sealed value from the written JSON so that one can be moved under the
        // other's name.
        val sealedA = Regex(""""a": "([^"]+)"""").find(original)!!.groupValues[1]
        val sealedB = Regex(""""b": "([^"]+)"""").find(original)!!.groupValues[1]
        json.writeText(original.replace(sealedA, sealedB))
        // The sealed value of b placed under the name a does not open, so each sealed value is
        // bound to its entry name.
        assertNull(secretsFile().getSecret("a"))
        assertEquals("value-2", secretsFile().getSecret("b"))

        json.writeText(original)
        // Swaps in a different key of the right length, so the entries sealed with the old key no
        // longer open.
        keyFile.writeText(Base64.getEncoder().encodeToString(ByteArray(32)))
        assertNull(secretsFile().getSecret("b"))
        // A write with a key that can't open the existing entries throws rather than discarding
        // them, and the file stays unchanged.
        assertFailsWith<SecretStoreException> { secretsFile().setSecret("c", "value-3") }
        assertEquals(original, json.readText())
    }

    @Test
    fun `an unsealed file is read and then sealed on the first write`() {
        // Plain JSON strings are read as unsealed secrets; the number is not a secret.
        json.writeText("""{"a": "plain-1", "n": 5}""")
        val secrets = secretsFile()
        assertTrue(secrets.needsMigration)
        assertEquals("plain-1", secrets.getSecret("a"))
        secrets.setSecret("b", "value-2")
        // The first write seals every entry, including the one that was read unsealed.
        assertFalse("plain-1" in json.readText())
        assertFalse(secrets.needsMigration)
        assertEquals("plain-1", secretsFile().getSecret("a"))
        assertEquals("value-2", secretsFile().getSecret("b"))
    }

    @Test
    fun `a key gone for good resets the file`() {
        secretsFile().setSecret("a", "value-1")
        // Without the key the sealed entries can never open, so the file needs migration and
        // starts over on the next write.
        keyFile.delete()
        val secrets = secretsFile()
        assertTrue(secrets.needsMigration)
        assertNull(secrets.getSecret("a"))
        secrets.setSecret("b", "value-2")
        assertFalse(secrets.needsMigration)
        assertNull(secretsFile().getSecret("a"))
        assertEquals("value-2", secretsFile().getSecret("b"))
    }

    @Test
    fun `secrets that can't be read now are never overwritten`() {
        val keychain = MemoryStore("keychain")
        // Both stores are allowed, and the file records which store's key sealed the entries.
        val resolver = SecretStores.buildKeyResolver(FileStore(keyFile), keychain, allowSystemStore = true)
        secretsFile(resolver).setSecret("a", "value-1")
        assertTrue("\"key\": \"keychain\"" in json.readText())
        keychain.failing = true
        // The sealed file, a file in an unknown format and broken JSON must each stay untouched
        // while the keychain fails.
        for (text in listOf(json.readText(), """{"format": 2, "blob": "x"}""", "{ broken")) {
            json.writeText(text)
            val secrets = secretsFile(SecretStores.buildKeyResolver(FileStore(keyFile), keychain, true))
            assertNull(secrets.getSecret("a"))
            // A key that may come back later is no reason to migrate.
            assertFalse(secrets.needsMigration)
            assertFailsWith<SecretStoreException> { secrets.setSecret("a", "value-2") }
            assertFailsWith<SecretStoreException> { secrets.removeSecret("a") }
            assertEquals(text, json.readText())
        }
        json.delete()
        // A resolver whose only store always fails and whose label lookup finds no store.
        val noStore = KeyResolver(listOf(MemoryStore("keychain", failing = true))) { null }
        assertFailsWith<SecretStoreException> { secretsFile(noStore).setSecret("a", "value-1") }
        // A failed first write does not create the file.
        assertFalse(json.exists())
    }

    @Test
    fun `key resolver order, failure memory and the 32-byte rule`() {
        val system = MemoryStore("keychain", failing = true)
        val file = MemoryStore("file")
        // Stores are tried in list order, and getKey finds a store by its label through the map.
        val resolver = KeyResolver(listOf(system, file), mapOf("keychain" to system, "file" to file)::get)
        // activeStore names the first store in the list even while that store is failing.
        assertEquals("keychain", resolver.activeStore)
        val (label, key) = resolver.findAnyKey()!!
        assertEquals("file", label)
        // findAnyKey skips the failing keychain and returns the file store's own array, the very
        // same instance.
        assertSame(file.key, key)
        assertIs<KeyLookup.Unavailable>(resolver.getKey("keychain"))
        // getKey did not read the keychain a second time, because its earlier failure was
        // remembered.
        assertEquals(1, system.reads)
        system.failing = false
        system.key = ByteArray(32) { 1 }
        // reset clears the remembered failure, so the keychain is read again and its key wins.
        resolver.reset()
        assertEquals(ByteArray(32) { 1 }.toList(), resolver.findAnyKey()!!.second.toList())
        assertEquals("keychain", resolver.activeStore)

        // A 16-byte key breaks the 32-byte rule and counts as unavailable, so the file store is
        // used.
        system.key = ByteArray(16)
        resolver.reset()
        assertIs<KeyLookup.Unavailable>(resolver.getKey("keychain"))
        assertEquals("file", resolver.findAnyKey()!!.first)
        system.key = null
        resolver.reset()
        // The keychain can't tell an absent key from a locked one; the key file can.
        assertIs<KeyLookup.Unavailable>(resolver.getKey("keychain"))
        // A label that no store answers to counts as unavailable.
        assertIs<KeyLookup.Unavailable>(resolver.getKey("dpapi"))
        val files = KeyResolver(listOf(FileStore(keyFile)), { FileStore(keyFile) })
        assertIs<KeyLookup.Missing>(files.getKey("file"))

        // With the system store disallowed, findAnyKey uses only the file store, yet getKey can
        // still read the keychain by its label.
        val kept = SecretStores.buildKeyResolver(FileStore(keyFile), system, allowSystemStore = false)
        assertEquals("file", kept.findAnyKey()!!.first)
        system.key = ByteArray(32)
        assertIs<KeyLookup.Found>(kept.getKey("keychain"))
    }
}
