/*
 * Converts each Boolean with toDetectorLeadIndex and forwards it, suspending until the downstream
 * collector returns.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

internal class DetectorLeadMappingCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        downstream.emit(value.toDetectorLeadIndex())
    }
}
