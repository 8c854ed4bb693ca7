package secrets

/** Managed (admin) policy as [ManagedSettingsReader] validated it; null means unset. */
data class ManagedSettings(
    val analyticsEnabled: Boolean?,
    val crashReportingEnabled: Boolean?,
    val updateMode: UpdateMode,
    val updateRequiredGraceDays: Int,
    val pluginsAllowed: Set<String>?,
    val pluginsBlocked: Set<String>,
    val licenseKey: String?,
    val licenseEmail: String?,
    val trialRegistrationEnabled: Boolean?,
)
