/*
 * Tightens POSIX permissions so files and directories are owner-only, and writes content through a
 * private temp file beside the target. POSIX support is probed once when the object initialises.
 * Without it, restrictPermissions does nothing and reports success, and temp files get default
 * attributes.
 */
package secrets

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

internal object SecureFiles {
  /**
   * Any failure while probing attribute views is treated as no POSIX support.
   */
  @field:Suppress("TooGenericExceptionCaught")
  private val posixSupported: Boolean =
    try {
      "posix" in FileSystems.getDefault().supportedFileAttributeViews()
    } catch (_: Throwable) {
      false
    }

  private val groupOtherPermissions: Set<PosixFilePermission> =
    setOf(
      PosixFilePermission.GROUP_READ,
      PosixFilePermission.GROUP_WRITE,
      PosixFilePermission.GROUP_EXECUTE,
      PosixFilePermission.OTHERS_READ,
      PosixFilePermission.OTHERS_WRITE,
      PosixFilePermission.OTHERS_EXECUTE,
    )

  private val ownerPermissions: Set<PosixFilePermission> =
    setOf(
      PosixFilePermission.OWNER_READ,
      PosixFilePermission.OWNER_WRITE,
      PosixFilePermission.OWNER_EXECUTE,
    )

  private val privateFilePermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")

  fun isPosixSupported(): Boolean = posixSupported

  /**
   * Returns false only when an exception occurs; symlinks and missing paths are left untouched and
   * count as success. Example: a 644 file becomes 600, while a directory at r-xr-x--- becomes
   * rwx------ because owner rwx is added back.
   */
  @Suppress("TooGenericExceptionCaught")
  fun restrictPermissions(file: File): Boolean {
    if (!posixSupported) return true
    val path = file.toPath()
    return try {
      if (Files.isSymbolicLink(path)) return true
      if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true

      val existing = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
      val stripped = existing - groupOtherPermissions
      val restricted =
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          stripped + ownerPermissions
        } else {
          stripped
        }
      // Permissions are only written when stripping actually changed them.
      if (restricted != existing) {
        Files.setPosixFilePermissions(path, restricted)
      }
      true
    } catch (_: Throwable) {
      false
    }
  }

  fun createPrivateDir(dir: File): File {
    dir.mkdirs()
    restrictPermissions(dir)
    return dir
  }

  fun writeAtomically(target: File, content: String) {
    val parent = target.absoluteFile.parentFile.apply { mkdirs() }
    // The temp file sits in the target's directory, named like ".keys.json.<random>.tmp" for
    // keys.json. On POSIX it is created rw------- from the start.
    val temp =
      if (posixSupported) {
        Files.createTempFile(
          parent.toPath(),
          ".${target.name}.",
          ".tmp",
          PosixFilePermissions.asFileAttribute(privateFilePermissions),
        )
      } else {
        Files.createTempFile(parent.toPath(), ".${target.name}.", ".tmp")
      }

    // Content is written inside the block given to AtomicFiles.commitTempFile, which decides how
    // the temp file becomes the target.
    AtomicFiles.commitTempFile(temp, target) {
      Files.writeString(temp, content)
    }
  }
}
