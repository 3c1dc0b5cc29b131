/*
 * Wraps a state flow so that its collectors receive only INFLATING values; each collect call
 * collects the source again through a new InflatingStateCollector.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState

class InflatingStateFlow(private val flow: Flow<NibpState>) : Flow<NibpState> {
    override suspend fun collect(collector: FlowCollector<NibpState>) {
        flow.collect(InflatingStateCollector(collector))
    }
}
