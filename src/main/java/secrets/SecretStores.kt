package secrets

import ge.devtool.app.storage.AppFlavor
import java.io.File

/**
 * Builds the key resolver that `secrets.json` uses on this machine: the operating system's key
 * store, when allowed, ahead of the key file under the app data directory.
 */
internal object SecretStores {
  /**
   * Whether this build may use the operating system's key store. Never in the development build,
   * nor when the `devscenario.secrets.osStore` system property is "false".
   */
  fun isSystemStoreAllowed(): Boolean =
    !AppFlavor.isDev &&
      System.getProperty("devscenario.secrets.osStore") != "false"

  fun openKeyResolver(
    appDataDir: File,
    appName: String,
  ): KeyResolver {
    val file = FileStore(appDataDir.resolve("secrets.key"))
    return buildKeyResolver(
      primary = file,
      secondary = platformKeyStore(appDataDir, appName),
      allowSystemStore = isSystemStoreAllowed(),
    )
  }

  /** The key files the stores may keep under [appDataDir]. */
  fun secretsKeyFiles(appDataDir: File): List<File> =
    listOf(appDataDir.resolve("secrets.key"), appDataDir.resolve("secrets.key.dpapi"))

  /**
   * [secondary] is kept back unless the system store is allowed.
   */
  fun buildKeyResolver(
    primary: SecretStore,
    secondary: SecretStore?,
    allowSystemStore: Boolean,
  ): KeyResolver {
    // The system store comes first, so findAnyKey tries it before the file. When it isn't allowed,
    // the list holds only the file.
    val stores = listOfNotNull(secondary.takeIf { allowSystemStore }, primary)
    // Lookup by name still reaches secondary when it is kept out of the list, so secrets sealed
    // under the system store can still be opened by name.
    return KeyResolver(stores) { name -> selectStoreByName(primary, secondary, name) }
  }

  /**
   * This operating system's protected key store. It is null on operating systems with no
   * supported store, where the key file is the only store.
   */
  private fun platformKeyStore(
    appDataDir: File,
    appName: String,
  ): SecretStore? {
    // A missing os.name property gives an empty string, which matches no prefix and so gives no
    // platform store.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return when {
      os.startsWith("mac") -> KeychainSecretsStore(appName, account = "secrets-key")
      // This file sits beside secrets.key and is listed by secretsKeyFiles.
      os.startsWith("windows") -> DpapiStore(appDataDir.resolve("secrets.key.dpapi"))
      os.startsWith("linux") -> SecretServiceStore(appName, account = "secrets-key")
      else -> null
    }
  }

  /**
   * Finds the store whose label is [name].
   */
  private fun selectStoreByName(
    primary: SecretStore,
    secondary: SecretStore?,
    name: String,
  ): SecretStore? =
    when (name) {
      // Primary is matched first, so it wins if both stores share a label.
      primary.label -> primary
      secondary?.label -> secondary
      else -> null
    }
}
