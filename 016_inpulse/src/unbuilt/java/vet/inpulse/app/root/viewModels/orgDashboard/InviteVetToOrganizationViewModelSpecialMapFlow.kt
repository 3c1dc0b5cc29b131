/*
 * Maps each string from the source flow to one Boolean by wrapping the downstream collector, so
 * values pass through in order.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InviteVetToOrganizationViewModelSpecialMapFlow(private val source: Flow<String>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            InviteVetToOrganizationViewModelSpecialMapFlowCollector(
                downstream = collector))
    }
}
