package ge.devtool.app.storage

import secrets.SecretHeuristics
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * The secret scrub as a type, so its invariants are testable without a singleton.
 *
 * RISKS:
 *  - It holds *plaintext secrets in process memory*. Hand a redactor a value and it will be
 *    masked in every string passed through it.
 *  - [redact] costs O(secrets × text length).
 */
open class SecretRedactor {
    /** Keys are secret values, values are reference counts, so removal is atomic: sessions
     *  closing out of order never remove a value another live session still holds. */
    private val secrets = ConcurrentHashMap<String, Int>()

    /**
     * Phase-scoped registration. Adds collect into the session and are all removed at [close];
     * nested sessions on the same value merge, and a value still held by a live session survives
     * every other holder's close. Values rejected by [looksSecret] are ignored.
     */
    inner class RedactionSession : AutoCloseable {
        // Values this session holds. Each session adds at most one count per value, however often
        // it adds it.
        private val pending = HashSet<String>()
        private var closed = false

        /** Registers one secret value for replacement. */
        fun add(secret: String) {
            if (!looksSecret(secret)) return
            synchronized(this) {
                // Adds after close are ignored, and a repeat add in the same session doesn't raise
                // the count.
                if (closed || !pending.add(secret)) return
                secrets.merge(secret, 1, Int::plus)
            }
        }

        /** Same filters as [add]. */
        fun addAll(list: Collection<String>) = list.forEach(::add)

        /** Masks [text] with this redactor's secrets — forwards so a session is a drop-in
         *  for the redactor it replaces at call sites. */
        fun redact(text: String): String = this@SecretRedactor.redact(text)

        override fun close() {
            val toRelease = synchronized(this) {
                closed = true
                // Taken and cleared under the lock, so a second close releases nothing.
                pending.toList().also { pending.clear() }
            }
            // Atomic per-key decrement-or-remove: a concurrent holder may have added the value
            // between any read and here, and it keeps the entry alive — its close removes it.
            toRelease.forEach { secrets.computeIfPresent(it) { _, n -> (n - 1).takeIf { n -> n > 0 } } }
        }
    }

    /** Starts a phase's registration scope — see [RedactionSession]. */
    fun newSession(): RedactionSession = RedactionSession()

    /** Masks every stored secret occurrence. Longest secrets are replaced first so overlapping
     *  values mask the maximal occurrence. Both the plain and the JSON-escaped form are masked. */
    fun redact(text: String): String {
        // Nothing registered or nothing to scan → return the string untouched.
        if (secrets.isEmpty() || text.isEmpty()) return text
        var result = text
        // Longest first: with "abc" and "abcdef" registered, replacing "abc" first would leave
        // "••••def" showing.
        secrets.keys.sortedByDescending { it.length }.forEach { secret ->
            result = result.replace(secret, "••••")
            // A secret containing a quote/backslash/control appears escaped inside JSON text,
            // so mask that form too.
            val escapedSecret = secret.escapeJsonString()
            // The second pass runs only when escaping changed the secret.
            if (escapedSecret != secret) {
                result = result.replace(escapedSecret, "••••")
            }
        }
        return result
    }

    /** Masks only string values inside a JSON element, quoted or bare words; numbers and booleans
     *  stay as they are. */
    fun redactJson(element: JsonElement): JsonElement = when {
        secrets.isEmpty() -> element
        element is JsonObject -> JsonObject(element.mapValues { (_, item) -> redactJson(item) })
        element is JsonArray -> JsonArray(element.map { redactJson(it) })
        element is JsonPrimitive && (element.isString || element.booleanOrNull == null && element.doubleOrNull == null) -> {
            val old = element.content
            // Content is already unescaped, so only the plain form needs masking.
            val new = redactPlain(old)
            // Unchanged strings keep their element, so a tree with no hits compares equal to the
            // input.
            if (new == old) element else JsonPrimitive(new)
        }
        else -> element
    }

    /** Parses raw JSON, masks JSON string values, and re-serializes only when changed; text that
     *  isn't JSON, or parses only as a bare non-string value (a lone word), is masked as plain text. */
    fun redactJsonText(text: String, json: Json = Json): String {
        if (secrets.isEmpty() || text.isEmpty()) return text
        val decoded = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?.takeUnless { it is JsonPrimitive && !it.isString }
            ?: return redact(text)
        val redacted = redactJson(decoded)
        // With no hits the original text is returned as is. Otherwise it is re-encoded, and
        // formatting may differ.
        return if (redacted == decoded) text else json.encodeToString(JsonElement.serializer(), redacted)
    }

    private fun redactPlain(text: String): String {
        var result = text
        secrets.keys.sortedByDescending { it.length }.forEach { secret ->
            result = result.replace(secret, "••••")
        }
        return result
    }

    private fun String.escapeJsonString(): String {
        val encoded = Json.encodeToString(String.serializer(), this)
        // Drops the surrounding quotes. For example, a"b encodes to "a\"b" and yields a\"b.
        return encoded.substring(1, encoded.length - 1)
    }

    companion object {
        /** Shape-only gate deciding whether a value is registered as a secret. */
        fun looksSecret(secret: String): Boolean = SecretHeuristics.looksLikeSecret(secret)
    }
}
