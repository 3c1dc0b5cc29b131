/*
 * Forwards each Boolean emitted into it downstream as an Int lead index.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

class LeadIndexMapCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The mapping comes from toDetectorLeadIndex, and this collector keeps no state between
        // emissions.
        downstream.emit(EcgAcquisitionControllerModuleImpl.toDetectorLeadIndex(value))
    }
}
