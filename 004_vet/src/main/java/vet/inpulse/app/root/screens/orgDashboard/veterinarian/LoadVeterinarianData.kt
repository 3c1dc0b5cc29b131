/*
 * Hands off to the view model's loadData from a suspending call site that has a CoroutineScope as
 * context.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianDetailViewModel

context(_: CoroutineScope)
private suspend fun loadVeterinarianData(viewModel: OrgVeterinarianDetailViewModel) {
    viewModel.loadData()
}
