package secrets

import java.io.IOException

/**
 * A key store operation failed for a reason outside cryptography, such as a locked, unreachable
 * or missing store.
 */
internal class SecretStoreException(
  message: String,
) : IOException(message)
