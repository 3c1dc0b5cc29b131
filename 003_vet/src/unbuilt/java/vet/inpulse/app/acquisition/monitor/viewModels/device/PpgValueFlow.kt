/*
 * Adapts a BeatsPerMinute flow into a Float flow; each collect runs a fresh collection of source
 * through PpgValueCollector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class PpgValueFlow(
    private val source: Flow<BeatsPerMinute>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(PpgValueCollector(collector))
    }
}
