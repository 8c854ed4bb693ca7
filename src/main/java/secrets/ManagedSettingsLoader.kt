package secrets

import ge.devtool.app.storage.AppLogger
import java.io.File

/**
 * Determines what the device's local policy says, using the OS's own tools (plutil / reg query) through [runner]
 * and local policy files.
 *
 * Any failure of a source means "no managed settings for that source"; a malformed policy is logged as ignored.
 */
internal class ManagedSettingsLoader(
    private val runner: ManagedPolicyRunner = DefaultManagedPolicyRunner,
    private val platform: ManagedPolicyPlatform = ManagedPolicyPlatform.fromOsName(),
    private val userName: String = System.getProperty("user.name").orEmpty(),
    private val parser: ManagedSettingsReader = ManagedSettingsReader(),
    /** The optional per-user local override file. `null` disables it. */
    private val userFile: File? = null,
    /** Windows folder from which the absolute `reg.exe` path is derived (never PATH). */
    systemRoot: String = System.getenv("SystemRoot").orEmpty().ifBlank { "C:\\Windows" },
) {
    /** Absolute path, so PATH is never consulted for reg.exe. */
    private val regExePath = systemRoot.trimEnd('\\') + "\\System32\\reg.exe"

    fun load(): ManagedSettings {
        val values =
            try {
                val system =
                    when (platform) {
                        ManagedPolicyPlatform.MAC -> readMacPolicy()
                        ManagedPolicyPlatform.WINDOWS -> readWindowsRegistry()
                        ManagedPolicyPlatform.LINUX -> readLinuxPolicy()
                    }
                // On a duplicate key the right-hand map of `+` wins, so system policy overrides
                // the user file.
                readUserFile() + system
            } catch (error: Exception) {
                AppLogger.w("ManagedSettings", "Managed settings couldn't be read; none applied", error)
                emptyMap()
            }
        if (values.isNotEmpty()) {
            // Only key names are logged, never values.
            AppLogger.i("ManagedSettings", "Managed settings present: ${values.keys.sorted().joinToString()}")
        }
        return parser.parse(values)
    }

    private fun readPlist(file: File): Map<String, ManagedValue> {
        // A file the runner can't read is skipped without running plutil.
        if (!runner.isReadable(file)) {
            return emptyMap()
        }
        val xml =
            runner.runTool(listOf(PLUTIL_PATH, "-convert", "xml1", "-o", "-", file.path)) ?: run {
                AppLogger.w("ManagedSettings", "Ignoring ${file.path}: plutil couldn't read it")
                return emptyMap()
            }
        return guardedRead(file.path) { parsePlistXml(xml) }
    }

    private fun readMacPolicy(): Map<String, ManagedValue> {
        val machine = readPlist(File(MAC_MANAGED_PREFERENCES_ROOT, "$DEFAULTS_DOMAIN.plist"))
        // A blank user name, or one containing '/', skips the per-user plist, so the name can
        // never add a path separator.
        val user = userName.takeIf { it.isNotBlank() && !it.contains('/') }
        val userValues =
            user?.let { readPlist(File(File(MAC_MANAGED_PREFERENCES_ROOT, it), "$DEFAULTS_DOMAIN.plist")) }
        // User values win over machine values.
        return machine + userValues.orEmpty()
    }

    private fun readWindowsRegistry(): Map<String, ManagedValue> {
        // /reg:64 reads the 64-bit registry view. A null result from the runner means no managed
        // settings from the registry.
        val output = runner.runTool(listOf(regExePath, "query", REGISTRY_KEY, "/reg:64")) ?: return emptyMap()
        return guardedRead(REGISTRY_KEY) { parseRegistryOutput(output) }
    }

    private fun readLinuxPolicy(): Map<String, ManagedValue> {
        val file = File(LINUX_POLICY_PATH)
        // A null result, such as a missing file, means no Linux policy.
        val json = runner.readText(file) ?: return emptyMap()
        return guardedRead(file.path) { parseLinuxPolicy(json) }
    }

    /** Values from the optional user file; system policy values override them. */
    private fun readUserFile(): Map<String, ManagedValue> {
        val file = userFile ?: return emptyMap()
        val json = runner.readText(file) ?: return emptyMap()
        return guardedRead(file.path) { parseUserPolicy(json) }
    }

    // A parse failure empties only this source, so the other source still applies.
    private fun guardedRead(
        source: String,
        parse: () -> Map<String, ManagedValue>,
    ): Map<String, ManagedValue> =
        try {
            parse()
        } catch (error: Exception) {
            // An invalid source is ignored here, never repaired, never deleted.
            AppLogger.w("ManagedSettings", "Ignoring $source: it isn't valid (${error.javaClass.simpleName})")
            emptyMap()
        }

    companion object {
        private const val MAC_MANAGED_PREFERENCES_ROOT = "/Library/Managed Preferences"
        private const val LINUX_POLICY_PATH = "/etc/devscenario/policy.json"
        private const val DEFAULTS_DOMAIN = "com.devscenario.app"
        private const val REGISTRY_KEY = "HKLM\\SOFTWARE\\Policies\\DevScenario"

        /** Absolute path to Apple's plist tool (never PATH-resolved). */
        const val PLUTIL_PATH = "/usr/bin/plutil"

        private fun parsePlistXml(xml: String): Map<String, ManagedValue> = PlistParser.parse(xml)

        private fun parseRegistryOutput(output: String): Map<String, ManagedValue> = RegParser.parse(output)

        private fun parseLinuxPolicy(json: String): Map<String, ManagedValue> = JsonParser.parse(json)

        private fun parseUserPolicy(json: String): Map<String, ManagedValue> = JsonParser.parse(json)
    }
}
