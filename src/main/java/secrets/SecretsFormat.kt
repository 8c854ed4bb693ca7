/*
 * Classifies secrets.json text as Failed, Plain, Encoded or Sealed, and writes a SealedSecrets
 * back to text; both directions share one Json configuration.
 */
package secrets

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object SecretsFormat {
  /** Parses secrets.json content. A broken file becomes [SecretsState.Failed]. */
  fun parse(text: String): SecretsState {
    val element = try {
      json.parseToJsonElement(text)
    } catch (failure: SerializationException) {
      return SecretsState.Failed(failure)
    } catch (failure: IllegalArgumentException) {
      return SecretsState.Failed(failure)
    }
    val wrapper = element as? JsonObject
      ?: return SecretsState.Failed(IllegalArgumentException("not a JSON object"))
    // An object with no "format" key is taken as plain settings.
    val formatValue = wrapper["format"] ?: return SecretsState.Plain
    // A format value that is an array, an object or not an integer gives null here, so it counts
    // as not version one.
    val isVersionOne =
      (formatValue as? JsonPrimitive)?.intOrNull == 1
    if (!isVersionOne) {
      // Any format other than 1 is reported as encoded, never read as plain settings.
      return SecretsState.Encoded(formatValue.toString())
    }
    // A version one wrapper that doesn't fit SealedSecrets becomes Failed rather than throwing.
    return try {
      SecretsState.Sealed(json.decodeFromJsonElement(SealedSecrets.serializer(), wrapper))
    } catch (failure: SerializationException) {
      SecretsState.Failed(failure)
    } catch (failure: IllegalArgumentException) {
      SecretsState.Failed(failure)
    }
  }

  /** Serializes [secrets] to the secrets.json wrapper text. */
  fun encode(secrets: SealedSecrets): String =
    json.encodeToString(SealedSecrets.serializer(), secrets)

  /**
   * Keys that SealedSecrets doesn't declare are skipped when decoding, not rejected.
   */
  private val json = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
  }
}
