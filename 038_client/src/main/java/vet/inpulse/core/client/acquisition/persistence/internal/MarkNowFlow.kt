/*
 * Restamps each time mark from an upstream flow with a fresh mark from the given time source,
 * taken at the moment upstream emits.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

internal class MarkNowFlow(
    private val upstream: Flow<ComparableTimeMark>,
    private val timeSource: TimeSource.WithComparableMarks
) : Flow<ComparableTimeMark> {

    /**
     * Each collect subscribes to upstream afresh, routing every value through a MarkNowCollector
     * wrapped around the caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<ComparableTimeMark>) =
        upstream.collect(MarkNowCollector(collector, timeSource))
}
