package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector

// Emits whether the given id matches the vet being edited.
class OrgEditUserInfoViewModelVetMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Boolean>,
    private val viewModel: OrgEditUserInfoViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as String
        // This compares against the string form of vetId, so the incoming id must be formatted
        // exactly like vetId.toString().
        val b = it == viewModel.vetId.toString()
        thisUnsafeFlow.emit(b)
    }
}
