package secrets

/**
 * Reads `reg query` output.
 */
internal object RegParser {

    /**
     * An indented line holding a value name, its `REG_` type and, optionally, its data.
     */
    private val linePattern = Regex("""^\s+(\S+)\s+(REG_[A-Z0-9_]+)(?:\s+(.*))?$""")

    fun parse(text: String): Map<String, ManagedValue> = buildMap {
        for (line in text.lineSequence()) {
            // Unindented lines, such as the key path header, don't match. A value name containing
            // spaces doesn't match either and is skipped.
            val match = linePattern.matchEntire(line.trimEnd()) ?: continue
            val (key, type, data) = match.destructured
            val value = parseValue(type, data) ?: continue
            put(key, value)
        }
    }

    /**
     * A value type this doesn't recognize -- `REG_BINARY`, say -- or one whose data won't parse
     * is omitted, not defaulted.
     */
    private fun parseValue(type: String, data: String): ManagedValue? = when (type) {
        "REG_SZ", "REG_EXPAND_SZ" -> ManagedValue.Text(data)
        "REG_MULTI_SZ" -> ManagedValue.TextList(
            data.split("\\0").filter { it.isNotEmpty() }
        )
        "REG_DWORD", "REG_QWORD" -> parseNumber(data)?.let { ManagedValue.Number(it) }
        else -> null
    }

    private fun parseNumber(text: String): Long? {
        val trimmed = text.trim()
        return if (trimmed.startsWith("0x", ignoreCase = true)) {
            // For example, "0x1F" gives 31. Hex above Long.MAX_VALUE gives null, so the value is
            // omitted.
            trimmed.drop(2).toLongOrNull(radix = 16)
        } else {
            trimmed.toLongOrNull()
        }
    }
}
