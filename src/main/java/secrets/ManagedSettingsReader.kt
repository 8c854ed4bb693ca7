/*
 * Turns a map of raw policy values, keyed by exact setting name, into one validated
 * ManagedSettings. parse looks up each known key and hands its value to a per-kind parser; a
 * parser that meets the wrong shape calls invalid, which logs through the injected logger and
 * yields null. A missing or rejected key then takes its field's fallback: null for the optional
 * fields, NORMAL for updateMode, 14 grace days and an empty blocked set.
 */
package secrets

import ge.devtool.app.storage.AppLogger

/**
 * Turns raw managed values into validated [ManagedSettings]. A present key whose value is the wrong type is ignored
 * (and flagged in the local log); it never disturbs a valid setting of another key.
 */
internal class ManagedSettingsReader(
    private val logger: (String) -> Unit = { AppLogger.w("ManagedSettings", it) },
) {
    // Keys are read independently, so UpdateRequiredGraceDays = Text("abc") is logged and becomes
    // 14 while the other fields still parse.
    fun parse(values: Map<String, ManagedValue>): ManagedSettings =
        ManagedSettings(
            analyticsEnabled = values["AnalyticsEnabled"]?.let { parseBoolean("AnalyticsEnabled", it) },
            crashReportingEnabled = values["CrashReportingEnabled"]?.let { parseBoolean("CrashReportingEnabled", it) },
            updateMode = values["UpdateMode"]?.let { parseUpdateMode(it) } ?: UpdateMode.NORMAL,
            updateRequiredGraceDays =
                values["UpdateRequiredGraceDays"]
                    ?.let { parseGraceDays(it) }
                    ?: 14,
            pluginsAllowed = values["PluginsAllowed"]?.let { parsePluginList("PluginsAllowed", it) },
            pluginsBlocked = values["PluginsBlocked"]?.let { parsePluginList("PluginsBlocked", it) } ?: emptySet(),
            licenseKey = values["LicenseKey"]?.let { parseText("LicenseKey", it) },
            licenseEmail = values["LicenseEmail"]?.let { parseText("LicenseEmail", it) },
            trialRegistrationEnabled = values["TrialRegistrationEnabled"]?.let { parseBoolean("TrialRegistrationEnabled", it) },
        )

    private fun parseBoolean(
        key: String,
        value: ManagedValue,
    ): Boolean? =
        when (value) {
            is ManagedValue.Bool -> value.value
            is ManagedValue.Number ->
                when (value.value) {
                    // Only exactly 1 or 0 count; a number such as 2 is rejected rather than read
                    // as true.
                    1L -> true
                    0L -> false
                    else -> invalid(key, value, "expected true or false")
                }
            is ManagedValue.Text ->
                when (value.value.trim().lowercase()) {
                    "true", "1" -> true
                    "false", "0" -> false
                    else -> invalid(key, value, "expected true or false")
                }
            is ManagedValue.TextList -> invalid(key, value, "expected true or false")
        }

    private fun parseUpdateMode(value: ManagedValue): UpdateMode? {
        // Any non-Text value gives null here, falls to the else branch and is logged; text is
        // trimmed and lowercased, so " Managed " matches.
        val text = (value as? ManagedValue.Text)?.value?.trim()?.lowercase()
        return when (text) {
            "normal" -> UpdateMode.NORMAL
            "managed" -> UpdateMode.MANAGED
            else -> invalid("UpdateMode", value, "expected normal or managed")
        }
    }

    private fun parseGraceDays(value: ManagedValue): Int? {
        // Only a whole number from 0 to 3650 is valid.
        val days =
            when (value) {
                is ManagedValue.Number -> value.value
                is ManagedValue.Text -> value.value.trim().toLongOrNull()
                is ManagedValue.Bool, is ManagedValue.TextList -> null
            }
        // The range is checked on the Long before toInt, so huge values can't overflow; Text "30"
        // gives 30, while "3651", "-1" and "1.5" are all rejected.
        return if (days != null && days in 0..3650) {
            days.toInt()
        } else {
            invalid("UpdateRequiredGraceDays", value, "expected a whole number of days, 0 or more")
        }
    }

    private fun parsePluginList(
        key: String,
        value: ManagedValue,
    ): Set<String>? {
        // Text is split on commas, so "a, b,,a" yields {a, b}; a present but empty value gives an
        // empty set, not null.
        val entries =
            when (value) {
                is ManagedValue.TextList -> value.values
                is ManagedValue.Text -> value.value.split(',')
                is ManagedValue.Bool, is ManagedValue.Number -> return invalid(key, value, "expected a list of plugin ids")
            }
        return entries.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private fun parseText(
        key: String,
        value: ManagedValue,
    ): String? {
        val text = (value as? ManagedValue.Text)?.value?.trim()
        // Whitespace-only text is rejected like a non-text value.
        return text?.takeIf { it.isNotEmpty() } ?: invalid(key, value, "expected a non-empty text")
    }

    // The generic return type lets every parser share this helper; the log names the value's kind,
    // never its content.
    private fun <T> invalid(
        key: String,
        value: ManagedValue,
        expected: String,
    ): T? {
        logger("Ignoring managed setting $key: $expected, got ${value.describe()}")
        return null
    }

    private fun ManagedValue.describe(): String =
        when (this) {
            is ManagedValue.Bool -> "a boolean"
            is ManagedValue.Number -> "a number"
            is ManagedValue.Text -> "a text"
            is ManagedValue.TextList -> "a list"
        }
}
