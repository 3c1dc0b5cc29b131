/*
 * Wraps a flow of nullable BeatsPerMinute readings as a flow of Int values, delegating each
 * collection to BpmFlowCollector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.BeatsPerMinute

class BpmFlow(private val source: kotlinx.coroutines.flow.Flow<BeatsPerMinute?>) : kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        source.collect(BpmFlowCollector<BeatsPerMinute?>(collector))
    }
}
