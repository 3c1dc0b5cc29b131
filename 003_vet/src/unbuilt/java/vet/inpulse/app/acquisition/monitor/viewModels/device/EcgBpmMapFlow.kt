/*
 * Presents a BeatsPerMinute flow as a Float flow of the readings' values.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class EcgBpmMapFlow(
    private val flow: Flow<BeatsPerMinute>,
) : Flow<Float> {
    /**
     * Each collect collects the source again, wrapping the caller's collector in an
     * EcgBpmMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        flow.collect(EcgBpmMapCollector(collector))
    }
}
