/*
 * Works out per-user data and cache directories for an app from an OS name, a base directory and
 * an environment lookup, all passed in; forSystem fills them from JVM properties and
 * System.getenv. The companion also carries an existing directory to a new location, either by
 * copying or by moving it. It also reports whether a live process other than this one has recorded
 * its pid in an instance directory.
 */
package secrets

import java.io.File
import java.nio.file.Files
import java.util.Locale

internal class AppDirs(
  osName: String,
  private val baseDir: File,
  private val envLookup: (String) -> String?,
) {
  /**
   * Lowercased with Locale.ROOT so the "win" and "mac" checks ignore case whatever the default
   * locale is.
   */
  private val osName: String = osName.lowercase(Locale.ROOT)

  /**
   * An unset or blank variable becomes null, so the caller falls through to its next candidate.
   */
  private fun envDir(name: String): File? = envLookup(name)?.takeIf { it.isNotBlank() }?.let(::File)

  /**
   * Example: on Linux with XDG_DATA_HOME unset and baseDir /home/u, dataDir("app") gives
   * /home/u/.local/share/app.
   */
  fun dataDir(appName: String): File =
    when {
      "win" in osName -> (envDir("LOCALAPPDATA") ?: (envDir("APPDATA") ?: baseDir)).resolve(appName)
      "mac" in osName -> baseDir.resolve("Library/Application Support/$appName")
      else -> (envDir("XDG_DATA_HOME") ?: baseDir.resolve(".local/share")).resolve(appName)
    }

  /**
   * On Windows the cache nests one level deeper, so LOCALAPPDATA=C:\L gives C:\L\app\cache.
   */
  fun cacheDir(appName: String): File =
    when {
      "win" in osName ->
        (envDir("LOCALAPPDATA") ?: (envDir("TEMP") ?: baseDir)).resolve("$appName/cache")
      "mac" in osName -> baseDir.resolve("Library/Caches/$appName")
      else -> (envDir("XDG_CACHE_HOME") ?: baseDir.resolve(".cache")).resolve(appName)
    }

  companion object {
    fun forSystem(): AppDirs =
      AppDirs(
        osName = System.getProperty("os.name").orEmpty(),
        baseDir = File(System.getProperty("user.home")),
        envLookup = System::getenv,
      )

    fun copyDirectory(
      source: File,
      target: File,
      ignoredPaths: (String) -> Boolean,
      onFailure: (Throwable) -> Unit,
    ): File {
      // Copies only when target is absent. Subdirectories with ignored names are skipped with
      // their contents, but source itself is always entered. Any copy failure goes to onFailure,
      // and target is still created afterwards.
      if (!target.exists() && source.isDirectory) {
        runCatching {
            source
              .walkTopDown()
              .onEnter { dir -> dir == source || !ignoredPaths(dir.name) }
              .filter { file -> file.isFile && !ignoredPaths(file.name) }
              .forEach { file -> file.copyTo(target.resolve(file.relativeTo(source))) }
          }
          .onFailure(onFailure)
        target.mkdirs()
      }
      return target
    }

    fun moveDirectory(
      oldDir: File,
      newDir: File,
      isLockedByOldInstance: (File) -> Boolean,
      onFailure: (Throwable) -> Unit,
    ): File {
      // Nothing moves if newDir already exists or there is no old directory. A locked oldDir is
      // returned so the caller keeps using it.
      if (newDir.exists() || !oldDir.isDirectory) return newDir
      if (isLockedByOldInstance(oldDir)) return oldDir
      return runCatching {
          Files.move(
            oldDir.toPath(),
            newDir.toPath(),
          )
          newDir
        }
        .getOrElse { failure ->
          when {
            // If the move threw but newDir is now a directory, it is used without reporting the
            // failure.
            newDir.isDirectory -> newDir
            else -> {
              onFailure(failure)
              oldDir
            }
          }
        }
    }

    // The instance file starts with the process id of the owning process.
    fun isInstanceRunning(instanceDir: File): Boolean {
      // A missing file or a non-numeric first token counts as not running; e.g. content "1234
      // extra" yields pid 1234.
      val recordedPid =
        runCatching { File(instanceDir, "app.instance").readText().trim().substringBefore(' ').toLong() }
          .getOrNull()
          ?: return false
      // The current process's own pid never counts as another running instance.
      return recordedPid != ProcessHandle.current().pid() &&
        ProcessHandle.of(recordedPid).map(ProcessHandle::isAlive).orElse(false)
    }
  }
}
