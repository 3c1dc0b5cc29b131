/*
 * Runs a loop that interleaves an upstream flow's values with ticks of a fixed-period timer.
 * Inside one coroutine scope it turns both into channels. It then repeatedly selects whichever
 * channel is ready first and passes the shared last-value holder to the matching handler. The loop
 * ends once a handler sets that holder to DONE.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.selects.select
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.TimeSource
import vet.inpulse.miroza.core.util.collectAsChannel
import vet.inpulse.miroza.core.util.timeInterval

/**
 * coroutineScope ties the value producer and the timer channel to this call, so both are cancelled
 * when the loop returns or fails.
 */
private suspend fun <T> noDelaySampleLoop(
    period: Duration,
    timeSource: TimeSource.WithComparableMarks,
    receiver: Flow<T>,
    collector: FlowCollector<T>,
    downstream: FlowCollector<T>,
) = coroutineScope {
    val values = produce(block = noDelaySampleValues(receiver))
    val timers = timeInterval(period, timeSource = timeSource).collectAsChannel(this)
    // Shared with the select handlers, which set it to DONE once sampling ends
    val lastValue = Ref.ObjectRef<Any?>()

    // The holder starts at the UNINITIALIZED marker rather than null, so a null value from
    // upstream remains distinguishable from "nothing yet".
    lastValue.element = UNINITIALIZED
    // The identity comparison means only the DONE marker itself ends the loop.
    while (lastValue.element !== DONE) {
        // onReceiveCatching reports a closed channel as a result instead of throwing, leaving each
        // handler to decide how closure affects sampling.
        select {
            values.onReceiveCatching {
                noDelaySampleOnValue(it, lastValue, collector, timers, downstream)
            }
            timers.onReceiveCatching {
                noDelaySampleOnTimer(it, lastValue, downstream)
            }
        }
    }
}
