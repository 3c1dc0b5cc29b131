package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same shape as Map1, but checks the organization name; each collect starts its own upstream
 * collection.
 */
class CreateNewOrgDeviceSerialNumberFlowMap2(
    private val upstream: Flow<String>
) : Flow<CreateNewOrgValidationState> {
    override suspend fun collect(collector: FlowCollector<CreateNewOrgValidationState>) {
        upstream.collect(CreateNewOrgDeviceSerialNumberFlowMap2Collector(collector))
    }
}
