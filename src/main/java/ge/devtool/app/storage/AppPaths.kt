package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import secrets.AppDirs
import secrets.SecureFiles

/**
 * Centralized path helpers for app data directories.
 *
 * Base locations and legacy-folder handling are delegated to AppDirs.
 */
object AppPaths {
    /**
     * Used only for the external projects folder, so that folder stays in the user's home even
     * when dataDir moves.
     */
    private val userHome = File(System.getProperty("user.home"))
    /**
     * Dev builds get their own folder names so dev and release builds never share one data or
     * cache directory.
     */
    private val devscenarioFolder = if (AppFlavor.isDev) "devscenario-dev" else "devscenario"
    private val devtoolFolder = if (AppFlavor.isDev) "devtool-dev" else "devtool"
    /**
     * Must stay declared above dataRoot and dataDir. Object properties initialize in order, and
     * migrateDataDir reads this set while dataDir is being built; declared later, it would still
     * be null then.
     */
    private val reservedEntries = setOf(
        "app.lock",
        "app.pid",
        "app.instance",
        "server-token",
        "app.log",
        "app.log.old",
        "audit.log",
        "network_log.jsonl",
        "plugins",
        "installed_plugins.json",
        "plugins-manifest-cache.json",
        "updates",
        "e2e-screenshots",
        "e2e-runner-artifacts",
        "inspector-screenshots",
        "flows-tmp",
        "apk-downloads",
        "frida",
        "interceptor-lib",
        "android-driver",
        "ios-driver",
        "mcp-assistant",
        "secrets.json",
        "secrets.key",
        "secrets.key.dpapi"
    )

    /**
     * Read by the initializers of oldInstanceRunning, dataRoot and cacheDir below, so it has to
     * be initialized first.
     */
    private val appDirs = AppDirs.forSystem()
    /**
     * Written during object initialization through onRenameError and read by any thread through
     * renameError.
     */
    @Volatile
    private var renameWarning: Throwable? = null
    /**
     * Snapshot taken once, before moveDirectory runs for either directory. isOldInstanceRunning
     * returns this value for the cache directory too, so the cache choice follows the old instance
     * of the data folder, not of its own. If moved below dataRoot, it would still be false when
     * isOldInstanceRunning is first called.
     */
    private val oldInstanceRunning = AppDirs.isInstanceRunning(appDirs.dataDir(devtoolFolder))

    private val dataRoot = AppDirs.moveDirectory(
        oldDir = appDirs.dataDir(devtoolFolder),
        newDir = appDirs.dataDir(devscenarioFolder),
        isLockedByOldInstance = ::isOldInstanceRunning,
        onFailure = ::onRenameError
    )

    /**
     * Persistent data directory.
     * Dev builds additionally copy over data from the release data folder.
     */
    val dataDir: File = if (AppFlavor.isDev) migrateDataDir(dataRoot) else dataRoot

    /**
     * Cache directory.
     */
    val cacheDir: File = AppDirs.moveDirectory(
        oldDir = appDirs.cacheDir(devtoolFolder),
        newDir = appDirs.cacheDir(devscenarioFolder),
        isLockedByOldInstance = ::isOldInstanceRunning,
        onFailure = ::onRenameError
    )

    /**
     * Null unless a moveDirectory call reported an error; only the most recent one is kept.
     */
    val renameError: Throwable?
        get() = renameWarning
    val dataDirPath: String get() = dataDir.absolutePath

    // ── Project-scoped directories ────────────────────────────────────

    /** Root folder for all project data. */
    val projectsDir: File get() = dataDir.resolve("projects")

    /** Default folder for projects stored outside the data directory. */
    val externalProjectsDir: File get() = userHome.resolve("DevScenarioProjects")

    /** Direct lookup for a project directory by its known id. */
    fun projectDir(name: String): File = projectsDir.resolve(name)

    /**
     * Data folder for the given project id, or a temporary no-project folder
     * when no project is active.
     */
    fun projectDataDir(projectId: String?): File =
        projectId?.let { projectDir(it) } ?: noProjectDir

    /** Flows snapshot file. */
    fun flowsDataFile(projectId: String): File = projectDir(projectId).resolve("flows_data.json")

    /** HTTP body content directory. */
    fun contentDir(projectId: String): File = projectDir(projectId).resolve("content")

    /** Flow ID tracking file. */
    fun flowIdsFile(projectId: String): File = projectDir(projectId).resolve("flow_ids.json")

    /** Local file history folder. */
    fun localHistoryDir(projectId: String): File = projectDir(projectId).resolve("local-history")

    /** Temporary flows directory. */
    val flowsTmpDir: File get() = dataDir.resolve("flows-tmp")

    // ── E2E Runner directories ────────────────────────────────────────

    /** E2E Runner artifact output directory. */
    val e2eRunnerArtifactsDir: File get() = dataDir.resolve("e2e-runner-artifacts")

    /** E2E Runner settings file. */
    val e2eRunnerSettingsFile: File get() = dataDir.resolve("e2e_runner_settings.json")

    // ── Network ──────────────────────────────────────────────────────

    /** Network traffic log file (JSONL). */
    val networkLogFile: File get() = dataDir.resolve("network_log.jsonl")

    // ── Firebase ─────────────────────────────────────────────────────

    /** Firebase config file. */
    val firebaseConfig: File get() = dataDir.resolve("firebase_config.json")

    // ── APK downloads ────────────────────────────────────────────────

    /** APK download/cache directory. */
    val apkDownloads: File get() = dataDir.resolve("apk-downloads")

    // ── Frida ──────────────────────────────────────────────────────

    /** Frida artifacts and pulled databases. */
    private val fridaDirs: List<File> get() = listOf(dataDir.resolve("frida"), dataDir.resolve("pulled_dbs"))

    /** Interceptor library directory. */
    val interceptorLib: File get() = dataDir.resolve("interceptor-lib")

    // ── Accessibility reports ──────────────────────────────────────

    /** Accessibility report files. */
    val accessibilityReportsDir: File get() = dataDir.resolve("accessibility_reports")

    // ── Audit log ──────────────────────────────────────────────────

    /** Append-only audit log file. */
    val auditLogFile: File get() = dataDir.resolve("audit.log")

    // ── Updates ───────────────────────────────────────────────────

    /** Update download folder. */
    val updatesDir: File get() = dataDir.resolve("updates")

    // ── Plugins ────────────────────────────────────────────────────

    /** Root plugins directory. */
    val pluginsDir: File get() = dataDir.resolve("plugins")

    /** Cached plugin registry manifest. */
    val pluginsManifestCacheFile: File get() = dataDir.resolve("plugins-manifest-cache.json")

    /** Plugin install/update tracking file. */
    val installedPluginsFile: File get() = dataDir.resolve("installed_plugins.json")

    // ── Quick commands ──────────────────────────────────────────────

    /** User-defined quick commands. */
    val quickCommandsFile: File get() = dataDir.resolve("quick_commands.json")

    /** User-pinned items. */
    val pinnedItemsFile: File get() = dataDir.resolve("pinned_items.json")

    /** UI preferences. */
    val uiPrefsFile: File get() = dataDir.resolve("ui_prefs.json")

    /** Inspector preferences. */
    val inspectorPrefsFile: File get() = dataDir.resolve("inspector_prefs.json")

    /**
     * Persisted license file.
     */
    val licenseFile: File get() = dataDir.resolve("license.lic")

    // ── View state ───────────────────────────────────────────────

    /** View state file. */
    val viewStateFile: File get() = dataDir.resolve("view_state.dat")

    /** View cache file. */
    val viewCacheFile: File get() = dataDir.resolve("view_cache.dat")

    /** Font cache directory. */
    val fontCacheDir: File get() = cacheDir.resolve(".fontcache")

    // ── Android Driver ──────────────────────────────────────────

    /** Android driver directory. */
    val androidDriverDir: File get() = dataDir.resolve("android-driver")

    // ── Project tree preferences ─────────────────────────────────────

    /** Project tree preferences. */
    val projectTreePrefsFile: File get() = dataDir.resolve("project_tree_prefs.json")

    // ── Helpers ──────────────────────────────────────────────────────

    /** Ensure all data directories exist. */
    fun ensureDirs() {
        // Creating the directories before securing them lets secureDataEntries list and restrict
        // them. mkdirs returns false for folders that already exist, and that result is ignored.
        dataDir.mkdirs()
        cacheDir.mkdirs()
        flowsTmpDir.mkdirs()
        accessibilityReportsDir.mkdirs()
        apkDownloads.mkdirs()
        pluginsDir.mkdirs()
        secureDataEntries()
    }

    /**
     * Restricts the data and cache directories, their entries and the entries of the
     * plugins, tls and logs folders to the owner; logs a warning for any that fail.
     */
    fun secureDataEntries() {
        // Skips silently without a warning when the platform has no POSIX permissions.
        if (!SecureFiles.isPosixSupported()) return
        var unsecured = 0
        for (dir in listOf(dataDir, cacheDir)) {
            // Covers each directory and its direct children only. Deeper entries are left as they
            // are, except those under plugins, tls and logs handled below.
            if (!SecureFiles.restrictPermissions(dir)) unsecured++
            dir.listFiles()?.forEach { if (!SecureFiles.restrictPermissions(it)) unsecured++ }
        }
        // These folders themselves are already children of dataDir, so only their contents are
        // restricted here. listFiles returns null for a missing folder, which is skipped.
        for (dir in listOf(pluginsDir, dataDir.resolve("tls"), dataDir.resolve("logs"))) {
            dir.listFiles()?.forEach { if (!SecureFiles.restrictPermissions(it)) unsecured++ }
        }
        if (unsecured > 0) AppLogger.w("AppPaths", "Couldn't make $unsecured data entries owner-only")
    }

    // ── Cache stats & clear ──────────────────────────────────────────

    /** Total bytes used by APK + Frida caches. */
    fun cacheSizeBytes(): Long {
        var total = 0L
        // Missing folders add nothing, so a fresh install reports 0.
        if (apkDownloads.exists()) total += sizeOf(apkDownloads)
        fridaDirs.filter { it.exists() }.forEach { total += sizeOf(it) }
        return total
    }

    /** Delete all files in APK download + Frida cache directories. Returns bytes freed. */
    fun clearApkAndFridaCaches(): Long {
        var freed = 0L
        if (apkDownloads.exists()) {
            // Sized before deletion, so the return value is the size before the clear even if some
            // files could not be deleted.
            freed += sizeOf(apkDownloads)
            apkDownloads.deleteRecursively()
            // Recreated empty so later writers find it. The Frida folders below are not recreated.
            apkDownloads.mkdirs()
        }
        fridaDirs.filter { it.exists() }.forEach { dir ->
            freed += sizeOf(dir)
            dir.deleteRecursively()
        }
        return freed
    }

    /** Total bytes used by update download folder. */
    fun updatesSize(): Long =
        if (updatesDir.exists()) sizeOf(updatesDir) else 0L

    /** Delete all files in update download folder. Returns bytes freed. */
    fun clearUpdates(): Long {
        if (!updatesDir.exists()) return 0L
        val freed = sizeOf(updatesDir)
        updatesDir.deleteRecursively()
        updatesDir.mkdirs()
        return freed
    }

    /** Total bytes used by E2E artifacts. */
    fun e2eArtifactsSize(): Long =
        if (e2eRunnerArtifactsDir.exists()) sizeOf(e2eRunnerArtifactsDir) else 0L

    /** Delete all E2E artifact files. Returns bytes freed. */
    fun clearE2eArtifacts(): Long {
        if (!e2eRunnerArtifactsDir.exists()) return 0L
        val freed = sizeOf(e2eRunnerArtifactsDir)
        e2eRunnerArtifactsDir.deleteRecursively()
        e2eRunnerArtifactsDir.mkdirs()
        return freed
    }

    // ── Internals ────────────────────────────────────────────────────

    private fun sizeOf(dir: File): Long {
        // A plain file counts as its own length. In a folder only regular files count, at any
        // depth: files of 100 and 250 bytes in a subfolder give 350.
        if (!dir.isDirectory) return dir.length()
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /**
     * Always copies from the release folder name, so a dev build picks up release data. dataDir
     * calls this only for dev builds.
     */
    private fun migrateDataDir(target: File): File =
        AppDirs.copyDirectory(
            source = appDirs.dataDir("devscenario"),
            target = target,
            ignoredPaths = ::isReservedEntry,
            onFailure = ::onCopyError
        )

    /**
     * Names here are not copied. The prefix checks also exclude every hierarchy dump file,
     * whatever its suffix.
     */
    private fun isReservedEntry(name: String): Boolean =
        name in reservedEntries ||
            name.startsWith("hierarchy-") ||
            name.startsWith("ios_hierarchy_dump")

    /**
     * Ignores its argument and returns the snapshot taken before any moveDirectory call.
     */
    private fun isOldInstanceRunning(dir: File): Boolean =
        oldInstanceRunning

    private fun onRenameError(e: Throwable) {
        // Overwrites any earlier error, so only the last one is exposed.
        renameWarning = e
        System.err.println("Dev Scenario data folder rename warning: ${e.message}")
    }

    /**
     * Copy errors are only printed and are not exposed through renameError.
     */
    private fun onCopyError(e: Throwable) {
        System.err.println("Dev Scenario dev data copy warning: ${e.message}")
    }

    /** Temporary scratch folder used when no project is active. */
    private val noProjectDir: File by lazy { Files.createTempDirectory("devscenario-no-project").toFile().also { it.deleteOnExit() } }
}
