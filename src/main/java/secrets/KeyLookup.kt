/*
 * Result of a key lookup: found bytes, missing, or unavailable.
 */
package secrets

internal sealed interface KeyLookup {
    class Found(val bytes: ByteArray) : KeyLookup
    data object Missing : KeyLookup
    data object Unavailable : KeyLookup
}
