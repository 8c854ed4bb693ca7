package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds a [CoroutineScope] whose children are supervised: a failure in one child doesn't cancel
 * its siblings or tear the whole scope down.
 *
 * Defaults to [Dispatchers.Default].
 */
fun supervisedScope(dispatcher: CoroutineDispatcher = Dispatchers.Default): CoroutineScope =
    CoroutineScope(dispatcher + SupervisorJob())
