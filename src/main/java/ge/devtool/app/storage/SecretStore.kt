/*
 * Offers get, set and delete of named secrets through a SecretsFile at secrets.json in the app
 * data directory. Its key resolver opens under a service name picked by the build flavor, and both
 * objects are built lazily on first use.
 */
package ge.devtool.app.storage

import secrets.SecretStores
import secrets.SecretsFile

/**
 * Secret storage kept in the app's data directory, under a service name that depends on the flavor.
 */
object SecretStore {
    val service: String = serviceName(AppFlavor.isDev)

    /**
     * The resolver is opened only when the secrets file is first needed.
     */
    private val keyResolver by lazy { SecretStores.openKeyResolver(AppPaths.dataDir, service) }
    private val secrets by lazy {
        SecretsFile(
            AppPaths.dataDir.resolve("secrets.json"),
            keyResolver,
            SecretStores.secretsKeyFiles(AppPaths.dataDir),
        )
    }

    fun serviceName(dev: Boolean): String = if (dev) "Dev Scenario (Dev)" else "Dev Scenario"

    fun get(key: String): String? = secrets.getSecret(key)

    fun set(key: String, value: String) {
        secrets.setSecret(key, value)
    }

    fun delete(key: String) {
        secrets.removeSecret(key)
    }

    /**
     * Returns the active key id reported by the secrets file.
     */
    fun getStoragePath(): String = secrets.getActiveKeyId()

    fun isReady(): Boolean = secrets.exists

    fun needsMigration(): Boolean = secrets.needsMigration
}
