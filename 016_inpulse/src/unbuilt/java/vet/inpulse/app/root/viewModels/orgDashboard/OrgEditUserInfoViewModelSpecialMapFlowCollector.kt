package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector

// Emits true when the incoming id matches the edited vet's id.
class OrgEditUserInfoViewModelSpecialMapFlowCollector(
    val downstream: FlowCollector<Boolean>,
    val viewModel: OrgEditUserInfoViewModel,
) : FlowCollector<String?> {
    /**
     * A null id never matches, since vetId is compared through its string form.
     */
    override suspend fun emit(value: String?) {
        val it = value
        downstream.emit(it == viewModel.vetId.toString())
    }
}
