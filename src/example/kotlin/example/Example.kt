/*
 * Walks once through the storage layer in the order a caller would use it. Console logging is
 * turned off and the folders are created first, then a secret is stored, read back and deleted, a
 * token is masked in a log line, and an audit line is written. After that, settings are loaded,
 * bumped and reloaded through a second store, managed policy is read, and a port is leased. Each
 * step prints what it observed so the effect can be checked by eye.
 */
package example

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.AuditLog
import ge.devtool.app.storage.ConfigStore
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.storage.SecretStore
import kotlinx.serialization.Serializable
import secrets.ManagedSettingsLoader
import secrets.PortLeases

@Serializable
data class ExampleSettings(val theme: String = "light", val launches: Int = 0)

/** Uses the storage layer the way the rest of the tool does, one step a line. */
fun main() {
    AppLogger.setConsoleEnabled(false)
    AppPaths.ensureDirs()
    println("data folder: ${AppPaths.dataDir}")

    val token = "example-token-1234"
    SecretStore.set("api-token", token)
    println("secret read back: ${SecretStore.get("api-token") == token} (key store: ${SecretStore.getStoragePath()})")
    SecretStore.delete("api-token")
    println("secret after delete: ${SecretStore.get("api-token")}")

    /**
     * The token is added to the session before the log call so that the message can be masked;
     * readTail(1) below shows what actually reached the log.
     */
    SecretRedaction.newSession().use { session ->
        session.add(token)
        AppLogger.i("Example", "signed in with $token")
    }
    println("last log line: ${AppLogger.readTail(1)}")

    AuditLog.log("Example", "example-run", device = "emulator-5554")
    println("last audit line: ${AppPaths.auditLogFile.readLines().last()}")

    val settings = ConfigStore("example_settings.json", ExampleSettings.serializer(), ExampleSettings())
    settings.saveNow(settings.load().copy(launches = settings.value.launches + 1))
    val reloaded = ConfigStore("example_settings.json", ExampleSettings.serializer(), ExampleSettings()).load()
    println("settings reloaded: $reloaded")

    println("managed policy: ${ManagedSettingsLoader().load()}")

    PortLeases.setReservedPorts(PortLeases.findFreePorts(2))
    println("port leased to emulator-5554: ${PortLeases.acquirePort("emulator-5554")}")
}
