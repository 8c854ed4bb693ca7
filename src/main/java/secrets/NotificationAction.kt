/*
 * Pairs a label with a callback invoked for the action.
 */
package secrets

data class NotificationAction(
    val label: String,
    val onClick: () -> Unit
)
