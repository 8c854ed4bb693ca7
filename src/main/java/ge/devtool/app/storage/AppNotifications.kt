package ge.devtool.app.storage

import secrets.AppNotification
import secrets.Severity
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide channels for app-level notifications.
 *
 * There are two separate streams:
 *
 * - [notificationFlow] -- notifications emitted via [emitNotification].
 * - [messageFlow] -- messages emitted via [emitMessage].
 */
object AppNotifications {

    /**
     * With replay 0, collectors see only events emitted after they subscribe. With DROP_OLDEST and
     * 32 extra slots, tryEmit never suspends or fails. A collector lagging by more than 32 loses
     * the oldest entries, and events emitted with no collector are discarded.
     */
    private val notificationEvents = MutableSharedFlow<AppNotification>(
        replay = 0,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** Stream of emitted notifications. */
    val notificationFlow: SharedFlow<AppNotification> = notificationEvents.asSharedFlow()

    /**
     * Emits a notification. Non-suspend so any thread can call it.
     * The notification is offered to [notificationFlow].
     */
    fun emitNotification(notification: AppNotification): Boolean {
        // Under DROP_OLDEST this is always true, so it does not signal delivery.
        return notificationEvents.tryEmit(notification)
    }

    /**
     * A separate buffer, so a burst of messages cannot evict pending notifications.
     */
    private val messageEvents = MutableSharedFlow<AppNotification>(
        replay = 0,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Stream of emitted messages, separate from [notificationFlow].
     */
    val messageFlow: SharedFlow<AppNotification> = messageEvents.asSharedFlow()

    /**
     * Offers a notification to [messageFlow] only.
     * Non-suspend so it can be called from any thread.
     */
    fun emitMessage(notification: AppNotification): Boolean = messageEvents.tryEmit(notification)

    fun info(message: String, detail: String? = null): Boolean =
        emitNotification(AppNotification(message = message, severity = Severity.INFO, detail = detail))

    fun success(message: String, detail: String? = null): Boolean =
        emitNotification(AppNotification(message = message, severity = Severity.SUCCESS, detail = detail))

    fun warn(message: String, detail: String? = null): Boolean =
        emitNotification(AppNotification(message = message, severity = Severity.WARNING, detail = detail))

    fun fail(message: String, detail: String? = null): Boolean =
        emitNotification(AppNotification(message = message, severity = Severity.ERROR, detail = detail))

    /**
     * Log + error-severity notification. [title] is the log tag, [message] describes the failure,
     * and [throwable] is logged (with stack) and used to fill the notification's detail.
     */
    fun error(title: String, message: String, throwable: Throwable) {
        AppLogger.e(title, message, throwable)
        // The emit result is not returned, unlike the helpers above. Detail falls back to the
        // class name when the throwable has no message.
        emitNotification(
            AppNotification(
                message = message,
                severity = Severity.ERROR,
                detail = throwable.message ?: throwable::class.simpleName,
            )
        )
    }
}
