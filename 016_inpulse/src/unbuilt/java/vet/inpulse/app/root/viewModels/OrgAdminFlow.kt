/*
 * Maps each source value to whether the user administers the view model's organization, collecting
 * the source anew for every collector.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrgAdminFlow(
    private val source: Flow<Any?>,
    private val viewModel: OrgDashboardControlViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OrgAdminFlowCollector(collector, viewModel))
    }
}
