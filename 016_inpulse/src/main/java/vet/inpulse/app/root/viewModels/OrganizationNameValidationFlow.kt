package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same shape as SerialNumberValidationFlow, but checks the organization name; each collect starts its own upstream
 * collection.
 */
class OrganizationNameValidationFlow(
    private val upstream: Flow<String>
) : Flow<CreateNewOrgValidationState> {
    /**
     * Cold: nothing runs until collected, and cancelling the collect cancels upstream.
     */
    override suspend fun collect(collector: FlowCollector<CreateNewOrgValidationState>) {
        upstream.collect(OrganizationNameValidationCollector(collector))
    }
}
