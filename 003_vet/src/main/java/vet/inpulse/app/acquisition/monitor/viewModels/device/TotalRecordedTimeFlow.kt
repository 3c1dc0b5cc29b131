/*
 * Turns a Duration flow into a flow of mm:ss strings. Each collect starts a fresh collection of
 * source through the formatting collector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TotalRecordedTimeFlow(
    private val source: Flow<Duration>
): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TotalRecordedTimeCollector(collector))
    }
}
