/*
 * Maps each nullable string from the source flow to one Boolean through a wrapping collector,
 * which is handed the view model to compare each value against.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrgEditUserInfoViewModelSpecialMapFlow(
    private val source: Flow<String?>,
    val viewModel: OrgEditUserInfoViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            OrgEditUserInfoViewModelSpecialMapFlowCollector(
                downstream = collector,
                viewModel = this.viewModel))
    }
}
