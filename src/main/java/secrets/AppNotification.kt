/*
 * Carries a notification's message, severity, optional detail and action, and stickiness.
 */
package secrets

data class AppNotification(
    val message: String,
    val severity: Severity = Severity.INFO,
    val detail: String? = null,
    val action: NotificationAction? = null,
    val sticky: Boolean = false
)
