/*
 * Keeps named string secrets in one JSON file, each value sealed under a key that KeyResolver
 * returns for the store the file names. Every access re-reads and re-parses the file under the
 * instance lock. A write decides the key from the current state, then replaces the whole file
 * through SecureFiles.writeAtomically. A fixed text, sealed as a check value, lets both paths
 * confirm a key before using it.
 */
package secrets

import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * `secrets.json`: each value sealed with AES-GCM under a key that [keys] finds by the name of the
 * store holding it. No plain value is ever written. A file whose secrets can't be read now is
 * never overwritten.
 */
internal class SecretsFile(
    private val file: File,
    private val keys: KeyResolver,
    private val keyFiles: List<File>,
) {
    /** True when `secrets.json` or one of the key files is on disk. */
    val exists: Boolean
        get() = file.exists() || keyFiles.any { it.exists() }

    /** True while the file must be rewritten before it holds sealed secrets. */
    val needsMigration: Boolean
        @Synchronized get() {
            // A missing file gives null and so reports false; only a file that is present can need
            // migration.
            val state = readState() ?: return false
            // A plain file needs rewriting, and so does a sealed file whose key is Missing, since
            // write replaces that file under another key; an Unavailable key is not counted here.
            return state == SecretsState.Plain ||
                (state is SecretsState.Sealed && keys.getKey(state.secrets.key) == KeyLookup.Missing)
        }

    fun getActiveKeyId(): String = keys.activeStore

    @Synchronized
    fun getSecret(name: String): String? {
        val text = readText() ?: return null
        // An Encoded or Failed file is logged and answered with null, whereas write throws on the
        // same states.
        return when (val state = SecretsFormat.parse(text)) {
            is SecretsState.Sealed -> {
                val sealed = state.secrets.entries[name] ?: return null
                // openKey returns null when the key is missing, unavailable or fails the check, so
                // any of these reads as an absent secret.
                openKey(state.secrets)?.let { AesGcmCipher.decrypt(it, name, sealed) }
            }
            SecretsState.Plain -> plainValues(text)[name]
            is SecretsState.Encoded, is SecretsState.Failed -> {
                AppLogger.w(TAG, "Couldn't read ${file.name}: ${describe(state)}")
                null
            }
        }
    }

    fun setSecret(name: String, value: String) = write(name, value)

    fun removeSecret(name: String) = write(name, null)

    /** Rewrites the file with [name] set to [value], or removed when [value] is null. */
    @Synchronized
    private fun write(name: String, value: String?) {
        val text = readText()
        val (keyName, key, entries) = when (val state = text?.let(SecretsFormat::parse)) {
            null -> sealUnderAnyKey(emptyMap())
            is SecretsState.Sealed -> when (val lookup = keys.getKey(state.secrets.key)) {
                is KeyLookup.Found -> {
                    // A found key that can't open the check would put new entries beside ones it
                    // can't open, so the write stops instead.
                    if (!checkOpens(state.secrets, lookup.bytes)) {
                        throw SecretStoreException("${file.name} doesn't open with the ${state.secrets.key} key")
                    }
                    Triple(state.secrets.key, lookup.bytes, state.secrets.entries)
                }
                KeyLookup.Missing -> {
                    // With the key gone the old entries can't be opened, so they are dropped and
                    // the file restarts empty under a new key; this is the only branch that
                    // discards entries.
                    AppLogger.w(TAG, "The ${state.secrets.key} key of ${file.name} is gone; its secrets are lost")
                    sealUnderAnyKey(emptyMap())
                }
                KeyLookup.Unavailable ->
                    throw SecretStoreException("the ${state.secrets.key} key of ${file.name} is unavailable")
            }
            // A plain file carries its string values over, each sealed under the chosen key;
            // non-string fields are dropped by plainValues.
            SecretsState.Plain -> sealUnderAnyKey(plainValues(text))
            is SecretsState.Encoded, is SecretsState.Failed ->
                throw SecretStoreException("${file.name} can't be read: ${describe(state)}")
        }
        val updated = if (value == null) entries - name else entries + (name to AesGcmCipher.encrypt(key, name, value))
        // The check is re-sealed on every write, so it always matches the key named beside it.
        val check = AesGcmCipher.encrypt(key, CHECK_AAD, CHECK_TEXT)
        SecureFiles.writeAtomically(file, SecretsFormat.encode(SealedSecrets(FORMAT, keyName, check, updated)))
    }

    /** A key from the first store that works, and [values] sealed under it. */
    private fun sealUnderAnyKey(values: Map<String, String>): Triple<String, ByteArray, Map<String, String>> {
        // When no key store is usable, the write fails instead of storing values unsealed.
        val (keyName, key) = keys.findAnyKey() ?: throw SecretStoreException("no key store can hold the secrets key")
        return Triple(keyName, key, values.mapValues { (entry, plain) -> AesGcmCipher.encrypt(key, entry, plain) })
    }

    private fun readText(): String? = if (file.isFile) file.readText() else null

    private fun readState(): SecretsState? = readText()?.let(SecretsFormat::parse)

    /** The key, when it is found and the check opens with it. */
    private fun openKey(secrets: SealedSecrets): ByteArray? =
        (keys.getKey(secrets.key) as? KeyLookup.Found)?.bytes?.takeIf { checkOpens(secrets, it) }

    private fun checkOpens(secrets: SealedSecrets, key: ByteArray): Boolean =
        AesGcmCipher.decrypt(key, CHECK_AAD, secrets.check) == CHECK_TEXT

    /** The string values of the older unsealed file. */
    private fun plainValues(text: String): Map<String, String> =
        Json.parseToJsonElement(text).jsonObject
            .filterValues { it is JsonPrimitive && it.isString }
            .mapValues { (_, value) -> (value as JsonPrimitive).content }

    private fun describe(state: SecretsState): String = when (state) {
        is SecretsState.Encoded -> "format ${state.value} isn't known"
        is SecretsState.Failed -> state.error.message.orEmpty()
        else -> state.toString()
    }

    private companion object {
        const val TAG = "Secrets"
        const val FORMAT = 1
        /**
         * checkOpens expects CHECK_TEXT back when it opens with CHECK_AAD, so changing either
         * constant makes every existing file fail the check.
         */
        const val CHECK_AAD = "secrets.json check"
        const val CHECK_TEXT = "devscenario secrets"
    }
}
