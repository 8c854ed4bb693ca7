/*
 * Tests the three key stores by giving each one a FakeRunner that replays queued results, so no
 * system tool runs; only the last test starts real processes through sh and sleep. The checks
 * cover which exit codes mean a key, no key or an error, and the exact command lines and input
 * each store sends.
 */
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import secrets.CommandRunner
import secrets.DpapiStore
import secrets.KeychainSecretsStore
import secrets.ProcessCommandRunner
import secrets.ProcessResult
import secrets.SecretServiceStore
import secrets.SecretStoreException

/** Answers each run with the next of [results] and records the command lines and inputs. */
class FakeRunner(vararg results: ProcessResult) : CommandRunner {
    /**
     * Results are handed out in order, so FakeRunner() with nothing queued fails any run, which
     * shows that a call never reached the runner.
     */
    private val queue = ArrayDeque(results.toList())
    val runs = mutableListOf<Pair<List<String>, String>>()

    override fun run(args: List<String>, input: String, timeoutMillis: Long): ProcessResult {
        runs += args to input
        return queue.removeFirst()
    }
}

class KeyStoresTest {
    @TempDir
    lateinit var tmp: File

    private val key = ByteArray(32) { it.toByte() }
    private val encoded = Base64.getEncoder().encodeToString(key)

    private fun result(exit: Int?, out: String = "", err: String = "") = ProcessResult(exit, out, err)

    @Test
    fun `keychain exit codes`() {
        val store = { r: ProcessResult -> KeychainSecretsStore("svc", "acct", FakeRunner(r)) }
        // Exit 0 with Base64 output decodes to the key, 44 means no key, 51 raises an error that
        // carries the tool's stderr, and a null exit code raises too.
        assertEquals(key.toList(), store(result(0, "$encoded\n")).getData()!!.toList())
        assertNull(store(result(44)).getData())
        assertContains(assertFailsWith<SecretStoreException> { store(result(51, err = "denied\n")).getData() }.message!!, "denied")
        assertFailsWith<SecretStoreException> { store(result(null)).getData() }
        val runner = FakeRunner(result(0))
        KeychainSecretsStore("svc", "acct", runner).setData(key)
        // The store runs security -i and sends the add command on standard input, so the Base64
        // key is not among the arguments.
        assertEquals(listOf("/usr/bin/security", "-i"), runner.runs.single().first)
        assertEquals("add-generic-password -s \"svc\" -a \"acct\" -w \"$encoded\"\n", runner.runs.single().second)
        assertFailsWith<SecretStoreException> { store(result(45)).setData(key) }
        // A quote in the service name is refused before any run, since this FakeRunner has nothing
        // queued.
        assertFailsWith<IllegalArgumentException> { KeychainSecretsStore("s\"", "a", FakeRunner()).setData(key) }
    }

    @Test
    fun `secret service lookup and the search before a store`() {
        val store = { runner: FakeRunner -> SecretServiceStore("app", "acct", runner) { "/usr/bin/secret-tool" } }
        assertEquals(key.toList(), store(FakeRunner(result(0, encoded))).getData()!!.toList())
        // Exit 1 with no stderr, or blank output, means no key; exit 1 with stderr text is an
        // error.
        assertNull(store(FakeRunner(result(1))).getData())
        assertNull(store(FakeRunner(result(0, " "))).getData())
        assertFailsWith<SecretStoreException> { store(FakeRunner(result(1, err = "locked"))).getData() }

        // setData searches first: exit 1 or empty output lets the store run, an item in the output
        // stops it after one run, and a failing store exit throws.
        val runner = FakeRunner(result(1), result(0))
        store(runner).setData(key)
        assertEquals("search", runner.runs[0].first[1])
        assertEquals(listOf("store", "--label=app secrets key", "service", "app", "account", "acct"), runner.runs[1].first.drop(1))
        assertEquals(encoded, runner.runs[1].second)
        store(FakeRunner(result(0), result(0))).setData(key)
        val found = FakeRunner(result(0, "[/1]"))
        assertFailsWith<SecretStoreException> { store(found).setData(key) }
        assertEquals(1, found.runs.size)
        assertFailsWith<SecretStoreException> { store(FakeRunner(result(1), result(5))).setData(key) }
        // A locator that returns null fails getData before any run.
        assertFailsWith<SecretStoreException> { SecretServiceStore("app", "acct", FakeRunner()) { null }.getData() }
    }

    @Test
    fun `DPAPI file must hold Base64 and the script must answer`() {
        val file = tmp.resolve("secrets.key.dpapi")
        // With no file on disk getData returns null without a run.
        assertNull(DpapiStore(file, FakeRunner(), "ps").getData())
        // The queue holds four results: protect, unprotect, a failing exit 3 and an empty answer.
        // The file that isn't Base64 fails without a fifth run, as the count of 4 shows.
        val runner = FakeRunner(result(0, "UFJPVEVDVEVE\n"), result(0, "$encoded\n"), result(3), result(0, ""))
        val store = DpapiStore(file, runner, "ps")
        store.setData(key)
        assertEquals("UFJPVEVDVEVE", file.readText())
        assertEquals(encoded, runner.runs[0].second)
        assertEquals(DpapiStore.encodeCommand("Protect"), runner.runs[0].first.last())
        assertEquals(key.toList(), store.getData()!!.toList())
        assertEquals("UFJPVEVDVEVE" to DpapiStore.encodeCommand("Unprotect"), runner.runs[1].second to runner.runs[1].first.last())
        assertFailsWith<SecretStoreException> { store.getData() }
        assertFailsWith<SecretStoreException> { store.getData() }
        file.writeText("not base64!")
        assertFailsWith<SecretStoreException> { store.getData() }
        assertEquals(4, runner.runs.size)
        assertFailsWith<IllegalArgumentException> { DpapiStore.buildScript("Delete") }
    }

    @Test
    fun `process runner returns output, errors and exit code, or nothing on a timeout`() {
        val done = ProcessCommandRunner.run(listOf("sh", "-c", "cat; echo oops >&2; exit 3"), "hello", 5_000)
        assertEquals(Triple(3, "hello", "oops\n"), Triple(done.exitCode, done.output, done.errorOutput))
        val started = System.nanoTime()
        val slow = ProcessCommandRunner.run(listOf("sleep", "5"), "", 200)
        assertNull(slow.exitCode)
        // The 200 ms timeout must end a 5 s sleep in well under 4 s.
        assertTrue(System.nanoTime() - started < 4_000_000_000)
    }
}
