/*
 * Detects macOS once at load by matching "mac" or "darwin" in the lowercased OS name.
 */
package secrets

object PlatformInfo {

    val isMacOs: Boolean = isMacOsName(System.getProperty("os.name").orEmpty())

    fun isMacOsName(osName: String): Boolean {
        val normalized = osName.lowercase()
        return "mac" in normalized || "darwin" in normalized
    }
}
