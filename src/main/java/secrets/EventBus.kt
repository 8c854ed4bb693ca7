package secrets

import ge.devtool.app.model.AppEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object EventBus {

    // No replay; up to 64 buffered events, the oldest are dropped when the buffer is full.
    private val mutableEvents = MutableSharedFlow<AppEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only view, so subscribers can't emit.
     */
    val sharedEvents: SharedFlow<AppEvent> = mutableEvents.asSharedFlow()

    /**
     * Never suspends; when the buffer is full the oldest event is dropped rather than this one.
     */
    fun publish(event: AppEvent): Boolean = mutableEvents.tryEmit(event)
}
