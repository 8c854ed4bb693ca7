package ge.devtool.app.storage

/**
 * Distinguishes the two builds of this application that share the same code but are launched
 * with different JVM system properties:
 *
 *   - `Release`  (default)  - `devscenario.flavor` not set
 *   - `Dev`                 - `devscenario.flavor=dev`
 *
 * Each flavor gets a distinct app name and default port.
 */
object AppFlavor {

    /**
     * Read once, on first use of the object. Only the exact value "dev" selects Dev; "DEV", "true"
     * or any other value gives Release.
     */
    private val devFlag: Boolean = System.getProperty("devscenario.flavor") == "dev"

    val isDev: Boolean
        get() = devFlag

    /** Human-readable app name, distinct per flavor. */
    val appName: String = if(devFlag) "Dev Scenario (Dev)" else "Dev Scenario"

    /**
     * Default port, distinct per flavor.
     */
    val port: Int = if(devFlag) 27081 else 27080

}
