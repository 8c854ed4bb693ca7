/*
 * Checks SecretRedactor, which replaces registered secret values in text and JSON with a fixed
 * mask. Values enter through sessions. A value stays masked while any open session still holds it,
 * and closing a session removes only what that session added. SecretRedaction is one process-wide
 * redactor, so its session is closed before the test ends to keep the other tests unaffected.
 */
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.storage.SecretRedactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SecretRedactorTest {
    @Test
    fun `the process-wide redactor masks a session's secrets until it closes`() {
        SecretRedaction.newSession().use { session ->
            session.add("ghp_abcdef123456")
            assertEquals("token ••••", session.redact("token ghp_abcdef123456"))
        }
        // Once the use block has closed the session, the same text passes through unmasked.
        assertEquals("token ghp_abcdef123456", SecretRedaction.redact("token ghp_abcdef123456"))
    }

    @Test
    fun `longest first, escaped forms, and only secret-shaped values`() {
        val redactor = SecretRedactor()
        redactor.newSession().apply {
            // The blank value and "short" are not secret-shaped, so they are never registered and
            // "short" stays readable below.
            addAll(listOf("abcdefgh", "abcdefgh-long", "pa\"ss\\word", "short", "   \t    "))
        }
        // The longer value is matched first, so "abcdefgh-long" is masked whole instead of leaving
        // "-long" behind.
        assertEquals("x•••• y••••", redactor.redact("xabcdefgh-long yabcdefgh"))
        // The value is also found in its JSON-escaped form, with the quote and the backslash
        // escaped.
        assertEquals("""{"p":"••••"}""", redactor.redact("""{"p":"pa\"ss\\word"}"""))
        assertEquals("short text", redactor.redact("short text"))
        assertFalse(SecretRedactor.looksSecret("1234567"))
        // Spaces around and inside a value do not make it secret-shaped.
        assertFalse(SecretRedactor.looksSecret("  12 34 56 7 "))
    }

    @Test
    fun `sessions release only their own values`() {
        val redactor = SecretRedactor()
        val first = redactor.newSession()
        val second = redactor.newSession()
        first.add("shared-secret")
        first.add("shared-secret")
        first.add("first-only-secret")
        second.add("shared-secret")
        // first added shared-secret twice, yet after first closes the value stays masked because
        // second still holds it.
        first.close()
        assertEquals("•••• first-only-secret", redactor.redact("shared-secret first-only-secret"))
        // Adding through a closed session registers nothing.
        first.add("added-after-close")
        assertEquals("added-after-close", redactor.redact("added-after-close"))
        second.close()
        assertEquals("shared-secret", redactor.redact("shared-secret"))
    }

    @Test
    fun `JSON masking touches only string values`() {
        val redactor = SecretRedactor()
        redactor.newSession().add("s3cret-value")
        // Only string values are masked; the object key and the number stay as they are.
        val tree = Json.parseToJsonElement("""{"s3cret-value":"s3cret-value","n":[1,"x s3cret-value"]}""")
        assertEquals(
            """{"s3cret-value":"••••","n":[1,"x ••••"]}""",
            Json.encodeToString(JsonObject.serializer(), redactor.redactJson(tree) as JsonObject),
        )
        val untouched = """{ "a" : "plain" }"""
        // With nothing to mask, the original spacing is kept and the text is not re-encoded.
        assertEquals(untouched, redactor.redactJsonText(untouched))
        // Text that isn't JSON falls back to plain text masking.
        assertEquals("not json ••••", redactor.redactJsonText("not json s3cret-value"))
        assertEquals("••••", redactor.redactJsonText("s3cret-value"))
        assertEquals("token=••••", redactor.redactJsonText("token=s3cret-value"))
        val lenient = Json { isLenient = true }
        assertEquals("""{"p":"••••","q":"••••"}""", redactor.redactJsonText("""{p: "s3cr\u0065t-value", q: s3cret-value}""", lenient))
    }
}
