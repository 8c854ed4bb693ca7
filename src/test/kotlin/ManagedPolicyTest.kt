/*
 * Checks how managed settings are gathered from per-platform policy sources and merged into one
 * ManagedSettings value. FakePolicyRunner stands in for the file system and OS tools. It answers
 * file reads by path and tool runs by their last argument, and records every tool call.
 * ManagedSettingsLoader picks its sources by platform and parses each one with JsonParser,
 * PlistParser or RegParser. It passes the merged map to ManagedSettingsReader, which checks each
 * key and keeps the default for anything invalid. A system source outranks the user file, and a
 * source that fails to parse drops out alone.
 */
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir
import secrets.JsonParser
import secrets.ManagedPolicyPlatform
import secrets.ManagedPolicyRunner
import secrets.ManagedSettings
import secrets.ManagedSettingsLoader
import secrets.ManagedSettingsReader
import secrets.ManagedValue.Bool
import secrets.ManagedValue.Number
import secrets.ManagedValue.Text
import secrets.ManagedValue.TextList
import secrets.PlistParser
import secrets.RegParser
import secrets.UpdateMode

/** Policy sources in memory: file texts and readable files by path, tool output by last argument. */
class FakePolicyRunner(
    private val files: Map<String, String> = emptyMap(),
    private val tools: Map<String, String> = emptyMap(),
) : ManagedPolicyRunner {
    /**
     * Every argument list given to runTool, recorded even when no output is mapped, so a test can
     * prove that no tool was started.
     */
    val ran = mutableListOf<List<String>>()

    /**
     * Null for a path with no entry, which the loader treats as an absent source.
     */
    override fun readText(file: File): String? = files[file.path]

    /**
     * A file counts as readable only when it has a text entry; an entry holding an empty string
     * still counts.
     */
    override fun isReadable(file: File): Boolean = file.path in files

    /**
     * Looks up the output by the last argument, the tool's target; an unmapped target returns null
     * but is still recorded.
     */
    override fun runTool(args: List<String>): String? = tools[args.last()].also { ran += args }
}

class ManagedPolicyTest {
    @TempDir
    lateinit var tmp: File

    /**
     * The result when no source sets anything: normal update mode, a 14-day grace period, and
     * every other field empty or null.
     */
    private val defaults = ManagedSettings(null, null, UpdateMode.NORMAL, 14, null, emptySet(), null, null, null)
    private val machinePlist = "/Library/Managed Preferences/com.devscenario.app.plist"

    /**
     * Wraps entries in the plist root and dict that PlistParser requires; a bare dict is rejected
     * further down.
     */
    private fun plist(body: String) = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>$body</dict></plist>"

    @Test
    fun `the loader reads the user file and the registry through the OS tools`() {
        // A real file in the temp folder, because this test uses the loader's default runner
        // rather than the fake.
        val user = tmp.resolve("user.json").apply { writeText("""{"AnalyticsEnabled": false, "LicenseEmail": "me@x.org"}""") }
        val linux = ManagedSettingsLoader(platform = ManagedPolicyPlatform.LINUX, userFile = user).load()
        assertEquals(defaults.copy(analyticsEnabled = false, licenseEmail = "me@x.org"), linux)

        // The loader derives the reg tool's path from systemRoot, so a script at that path stands
        // in for it.
        val reg = File(tmp.path + "\\System32\\reg.exe")
        // The script prints a registry line only when its third argument selects the 64-bit view,
        // so the email changes only if the loader queries that view.
        reg.writeText("#!/bin/sh\n[ \"\$3\" = /reg:64 ] && printf '\\nHKEY\\n    LicenseEmail    REG_SZ    it@x.org\\n'\n")
        reg.setExecutable(true)
        val windows = ManagedSettingsLoader(platform = ManagedPolicyPlatform.WINDOWS, userFile = user, systemRoot = tmp.path)
        assertEquals(defaults.copy(analyticsEnabled = false, licenseEmail = "it@x.org"), windows.load())
        // A tool that exits with failure drops only the registry source, and the user file's email
        // comes back.
        reg.writeText("#!/bin/sh\nexit 1\n")
        assertEquals(defaults.copy(analyticsEnabled = false, licenseEmail = "me@x.org"), windows.load())
        // With the tool gone the result is the same, so a missing tool and a failing tool are both
        // skipped.
        reg.delete()
        assertEquals(defaults.copy(analyticsEnabled = false, licenseEmail = "me@x.org"), windows.load())
    }

    @Test
    fun `system policy wins over the user file, and a broken source drops only itself`() {
        val user = "/home/u/policy.json"
        val files = mapOf(user to """{"AnalyticsEnabled": true, "UpdateRequiredGraceDays": 3}""")
        // Builds a Linux loader whose system policy file holds the given text, so each assertion
        // varies only that source.
        val linux = { system: String -> ManagedSettingsLoader(FakePolicyRunner(files + ("/etc/devscenario/policy.json" to system)),
            ManagedPolicyPlatform.LINUX, userFile = File(user)).load() }
        // The system file's false overrides the user's true, while the grace days, set only by the
        // user, survive.
        assertEquals(defaults.copy(analyticsEnabled = false, updateRequiredGraceDays = 3), linux("""{"AnalyticsEnabled": false}"""))
        // Unparseable system JSON is dropped as a whole, so the user's true comes through.
        assertEquals(defaults.copy(analyticsEnabled = true, updateRequiredGraceDays = 3), linux("{ broken"))

        val userPlist = "/Library/Managed Preferences/alice/com.devscenario.app.plist"
        val tools = mapOf(
            machinePlist to plist("<key>UpdateMode</key><string>managed</string><key>AnalyticsEnabled</key><true/>"),
            userPlist to plist("<key>AnalyticsEnabled</key><false/>"),
        )
        // Both plists must be readable (empty text is enough) before their content is taken from
        // the tool output in the map.
        val mac = FakePolicyRunner(files + (machinePlist to "") + (userPlist to ""), tools)
        // The per-user plist's false beats the machine plist's true, the machine plist supplies
        // the update mode, and the user JSON adds 3 grace days.
        assertEquals(defaults.copy(analyticsEnabled = false, updateMode = UpdateMode.MANAGED, updateRequiredGraceDays = 3),
            ManagedSettingsLoader(mac, ManagedPolicyPlatform.MAC, "alice", userFile = File(user)).load())
        val unreadable = FakePolicyRunner(tools = tools)
        // With no readable files and a user name containing a path step, the loader returns the
        // defaults, and the next line shows that no tool ran.
        assertEquals(defaults, ManagedSettingsLoader(unreadable, ManagedPolicyPlatform.MAC, "../alice/x").load())
        assertEquals(emptyList(), unreadable.ran)
        assertEquals(ManagedPolicyPlatform.MAC, ManagedPolicyPlatform.fromOsName("Mac OS X"))
        assertEquals(ManagedPolicyPlatform.WINDOWS, ManagedPolicyPlatform.fromOsName("Windows 11"))
        // A name that matches neither macOS nor Windows falls back to Linux.
        assertEquals(ManagedPolicyPlatform.LINUX, ManagedPolicyPlatform.fromOsName("FreeBSD"))
    }

    @Test
    fun `the reader keeps valid values and ignores the rest`() {
        val logged = mutableListOf<String>()
        // Collects the log messages so the test can count rejected values and check that none of
        // them contains the email.
        val reader = ManagedSettingsReader(logged::add)
        // " TRUE " is trimmed and read as true, Number 0 as false, and " Managed " as MANAGED.
        // 5,000,000,000 is out of range, so 14 stays. "a, b,,a" splits on commas and drops the
        // blank and the duplicate, and the blank LicenseKey ends as null.
        val settings = reader.parse(mapOf(
            "AnalyticsEnabled" to Text(" TRUE "), "CrashReportingEnabled" to Number(0),
            "TrialRegistrationEnabled" to Number(2), "UpdateMode" to Text(" Managed "),
            "UpdateRequiredGraceDays" to Number(5_000_000_000), "PluginsAllowed" to Text("a, b,,a"),
            "PluginsBlocked" to Bool(true), "LicenseKey" to Text("  "), "LicenseEmail" to Text(" a@b.c "),
        ))
        assertEquals(ManagedSettings(true, false, UpdateMode.MANAGED, 14, setOf("a", "b"), emptySet(), null, "a@b.c", null), settings)
        // Four values were rejected and each one logged, and no message contains the email value.
        assertEquals(4, logged.size)
        assertFalse(logged.any { "a@b.c" in it })
        // Digits given as text are accepted, so 3650 is used. A Bool update mode and an empty list
        // for a boolean are rejected. List items are trimmed and blank ones dropped.
        val more = reader.parse(mapOf(
            "UpdateRequiredGraceDays" to Text("3650"), "UpdateMode" to Bool(true),
            "PluginsBlocked" to TextList(listOf(" x ", "")), "AnalyticsEnabled" to TextList(emptyList()),
        ))
        assertEquals(defaults.copy(updateRequiredGraceDays = 3650, pluginsBlocked = setOf("x")), more)
        // A negative grace period is rejected, and 14 stays.
        assertEquals(14, reader.parse(mapOf("UpdateRequiredGraceDays" to Number(-1))).updateRequiredGraceDays)
    }

    @Test
    fun `each parser reads its format's values and skips the others`() {
        // JSON keeps strings, booleans, whole numbers and all-string arrays; the fraction, mixed
        // array, nested object and null are skipped.
        assertEquals(
            mapOf("a" to Text("true"), "b" to Bool(true), "c" to Number(5), "e" to TextList(listOf("x", "y"))),
            JsonParser.parse("""{"a":"true","b":true,"c":5,"d":1.5,"e":["x","y"],"f":["x",1],"g":{"h":1},"i":null}"""),
        )
        // A top-level array is not a settings object and throws.
        assertFailsWith<IllegalArgumentException> { JsonParser.parse("[1]") }
        // String values keep their spaces while integers are trimmed. A non-string array and a
        // real are skipped, as is a trailing key with no value.
        assertEquals(
            mapOf("a" to Text(" s "), "b" to Bool(false), "c" to Number(7), "d" to TextList(listOf("x"))),
            PlistParser.parse(plist("<key>a</key><string> s </string><key>b</key><false/><key>c</key><integer> 7 </integer>" +
                "<key>d</key><array><string>x</string></array><key>e</key><array><integer>1</integer></array>" +
                "<key>f</key><real>1.5</real><key>last</key>")),
        )
        // A dict without the plist root element is rejected.
        assertFailsWith<IllegalArgumentException> { PlistParser.parse("<dict/>") }
        // Laid out like reg query output: a key header line, then name, type and value separated
        // by four spaces.
        val reg = "\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Policies\\DevScenario\n    A    REG_SZ    hello world\n" +
            "    B    REG_DWORD    0x1F\n    C    REG_MULTI_SZ    x\\0y\n    D    REG_BINARY    00FF\n    E    REG_QWORD    12\n"
        // The DWORD 0x1F becomes 31, the multi-string splits on its \0 separator into two items,
        // and REG_BINARY is skipped.
        assertEquals(
            mapOf("A" to Text("hello world"), "B" to Number(31), "C" to TextList(listOf("x", "y")), "E" to Number(12)),
            RegParser.parse(reg),
        )
    }
}
