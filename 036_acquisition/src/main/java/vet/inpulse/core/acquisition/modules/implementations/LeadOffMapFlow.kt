package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * An immediate lead off emitting [Flow].
 *
 * This flow emits a new [EcgLeadOff] value with each [EcgData] value emitted by the upstream flow.
 * It is intended to be used without the need for further batching logic, as it is a direct pass-through implementation.
 *
 * @param upstream The upstream ECG data flow.
 */
class LeadOffMapFlow(
    private val upstream: Flow<EcgData>
) : Flow<EcgLeadOff> {
    /**
     * Collection is cold: each collector starts its own upstream collection, and nothing is
     * buffered, so downstream backpressure suspends the upstream directly.
     */
    override suspend fun collect(collector: FlowCollector<EcgLeadOff>) {
        upstream.collect(LeadOffMapCollector(collector))
    }
}
