/*
 * Exposes a BeatsPerMinute flow as an Int flow: each collect call starts a new upstream collection
 * through EcgBpmMapCollector, which unwraps every value.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class EcgBpmFlow(
    private val upstream: Flow<BeatsPerMinute>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(EcgBpmMapCollector(collector))
    }
}
