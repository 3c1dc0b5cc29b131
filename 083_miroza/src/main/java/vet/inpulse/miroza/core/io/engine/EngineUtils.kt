package vet.inpulse.miroza.core.io.engine

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.select

/**
 * Emits the values of this flow until [stopSignal] is selected, then cancels the collection.
 */
fun <T> Flow<T>.whileStopNotSignaled(
    stopSignal: SelectClause1<Unit>
): Flow<T> = channelFlow {
    // Collection runs in a child coroutine so the select below can wait for the stop signal
    // concurrently.
    val collector = launch {
        collect {
            send(it)
        }
    }

    select {
        stopSignal {
            // Waiting for the collector to finish cancelling ensures no further send happens after
            // the stop signal, before the channel flow completes.
            collector.cancelAndJoin()
        }
    }
}
