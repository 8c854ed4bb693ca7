/*
 * Secrets are either sealed, plain, an encoded string, or failed with an error.
 */
package secrets

internal sealed interface SecretsState {
    class Sealed(val secrets: SealedSecrets) : SecretsState
    data object Plain : SecretsState
    class Encoded(val value: String) : SecretsState
    class Failed(val error: Exception) : SecretsState
}
