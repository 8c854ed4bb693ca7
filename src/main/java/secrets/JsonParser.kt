package secrets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads a flat JSON object whose values are strings, booleans, numbers, or arrays of strings.
 *
 * Nested objects and any other values are skipped.
 */
internal object JsonParser {

    fun parse(text: String): Map<String, ManagedValue> {
        val root = json.parseToJsonElement(text)
        // A top-level array or primitive is rejected rather than read as an empty map.
        val obj = root as? JsonObject ?: throw IllegalArgumentException("not a JSON object")

        return buildMap {
            for ((key, element) in obj) {
                val value = when (element) {
                    is JsonPrimitive -> element.asManagedValue()
                    is JsonArray -> element.asTextListOrNull()?.let { ManagedValue.TextList(it) }
                    is JsonObject -> null
                } ?: continue
                put(key, value)
            }
        }
    }

    private val json = Json {
        isLenient = false
    }

    /**
     * A string becomes [ManagedValue.Text], a boolean [ManagedValue.Bool] and a
     * whole number [ManagedValue.Number]; anything else is null.
     */
    private fun JsonPrimitive.asManagedValue(): ManagedValue? = when {
        // Checked first so a quoted "true" or "5" stays text. A JSON null, a fractional number
        // such as 1.5, or a number outside Long gives null and is skipped.
        isString -> ManagedValue.Text(content)
        else -> booleanOrNull?.let { ManagedValue.Bool(it) }
            ?: longOrNull?.let { ManagedValue.Number(it) }
    }

    /**
     * The array's contents if every element is a string, an empty array included; otherwise null.
     */
    private fun JsonArray.asTextListOrNull(): List<String>? =
        if (all { it is JsonPrimitive && it.isString }) {
            // The cast always succeeds because every element was checked above.
            map { (it as JsonPrimitive).content }
        } else {
            null
        }
}
