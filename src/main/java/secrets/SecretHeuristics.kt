/*
 * Counts non-whitespace characters only, so "ab cd ef gh", spaces and all, still reaches eight and
 * qualifies.
 */
package secrets

internal object SecretHeuristics {
    /**
     * Judges by shape only: a value with at least 8 non-blank characters counts as a secret, so
     * short or blank values, which would mask ordinary text, are never registered.
     */
    fun looksLikeSecret(value: String): Boolean = value.count { !it.isWhitespace() } >= 8
}
