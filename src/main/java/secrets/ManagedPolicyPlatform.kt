/*
 * Chooses the policy sources ManagedSettingsLoader reads from the os.name property. The Mac check
 * runs first, then "Windows 10" lowercases to a "win" prefix and gives WINDOWS, and everything
 * else gives LINUX.
 */
package secrets

/** Where [ManagedSettingsLoader] looks for system policy. */
internal enum class ManagedPolicyPlatform {
    MAC,
    WINDOWS,
    LINUX;

    companion object {
        /** macOS by [PlatformInfo.isMacOsName], a name starting with "win" is Windows, anything else Linux. */
        fun fromOsName(osName: String = System.getProperty("os.name").orEmpty()): ManagedPolicyPlatform =
            when {
                PlatformInfo.isMacOsName(osName) -> MAC
                osName.lowercase().startsWith("win") -> WINDOWS
                else -> LINUX
            }
    }
}
