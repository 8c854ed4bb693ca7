package secrets

import java.io.File
import java.util.Base64

/**
 * Linux: the desktop keyring, through the freedesktop Secret Service's `secret-tool` program. The
 * key goes in through stdin, base64-encoded, never on the command line.
 */
internal class SecretServiceStore(
  /** Scopes the whole service and labels items. */
  private val appName: String,
  /** Distinguishes this value from other items in `appName`. */
  private val account: String,
  private val runner: CommandRunner = ProcessCommandRunner,
  private val toolPath: () -> String? = Companion::findSecretToolPath,
) : SecretStore {
  override val label = "secret-service"

  override fun getData(): ByteArray? {
    val tool = resolveTool()
    val result =
      runProcess(
        runner,
        "Secret Service lookup",
        listOf(tool, "lookup", "service", appName, "account", account),
      )
    return when {
      // Exit 0 with no output, or exit 1 with nothing on stderr, means there is no item.
      result.exitCode == 0 && result.output.isNotBlank() -> Base64.getDecoder().decode(result.output.trim())
      // Exit 1 with text on stderr is an error, not a missing item.
      result.exitCode == 0 || (result.exitCode == 1 && result.errorOutput.isBlank()) -> null
      else ->
        throw SecretStoreException(
          "Secret Service lookup failed (exit ${result.exitCode}: ${firstErrorLine(result)})",
        )
    }
  }

  override fun setData(data: ByteArray) {
    // Runs before storing, so an item that exists but couldn't be read is never overwritten.
    checkNoExistingItem()
    val tool = resolveTool()
    val stored =
      runProcess(
        runner,
        "Secret Service store",
        listOf(tool, "store", "--label=$appName secrets key", "service", appName, "account", account),
        input = Base64.getEncoder().encodeToString(data),
      )
    if (stored.exitCode != 0) {
      throw SecretStoreException(
        "Secret Service store failed (exit ${stored.exitCode}: ${firstErrorLine(stored)})",
      )
    }
  }

  /**
   * Refuses to store when a search that unlocks and includes all items still finds one, so an
   * existing key that couldn't be read is never replaced.
   */
  private fun checkNoExistingItem() {
    val tool = resolveTool()
    val result =
      runProcess(
        runner,
        "Secret Service search",
        listOf(tool, "search", "--all", "--unlock", "service", appName, "account", account),
      )
    when {
      // Exit 1, or exit 0 as secret-tool gives for an empty search, with no output at all means
      // there is no item.
      (result.exitCode == 1 || result.exitCode == 0) && result.output.isBlank() && result.errorOutput.isBlank() -> return
      result.exitCode != 0 ->
        throw SecretStoreException(
          "Secret Service search failed (exit ${result.exitCode}: ${firstErrorLine(result)})",
        )
      // The search found an item that the lookup couldn't read; it is not overwritten.
      else -> throw SecretStoreException("the keyring already has a secrets key item, which couldn't be read")
    }
  }

  /**
   * Looked up on every call, so a tool installed or removed meanwhile is noticed.
   */
  private fun resolveTool(): String =
    toolPath()
      ?: throw SecretStoreException("secret-tool not found")

  companion object {
    /**
     * The first executable secret-tool among the usual install paths, or null.
     */
    private fun findSecretToolPath(): String? =
      listOf("/usr/bin/secret-tool", "/usr/local/bin/secret-tool", "/bin/secret-tool")
        .firstOrNull { File(it).canExecute() }
  }
}
