/*
 * Serializable record whose entries default to empty, and whose SerialName fixes the serialized
 * type name.
 */
package secrets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.storage.secrets.SealedSecrets")
internal data class SealedSecrets(
    val format: Int,
    val key: String,
    val check: String,
    val entries: Map<String, String> = emptyMap(),
)
