/*
 * Keeps the pending-request selection consistent with the filtered list by resetting the view
 * model's selected id and popping the navigator to its root whenever the selection cannot be
 * shown.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

// Clears the selection and returns to the root when the selected request is no longer listed.
private fun clearMissingSelection(
    viewModel: TelemedicinePendingReportRequestsListViewModel,
    navigator: Navigator,
    listStatus: State<FilteredListAdapter.ListStatus<RemoteReportRequestItem.Pending, Set<TelemedicineFilter>, TelemedicineSorterOrder, Unit>>,
    selectedItemId: State<Uuid?>,
) {
    // Reading listStatus.value once gives a single snapshot, so the smart casts in the when
    // branches stay valid.
    val currentListStatus = listStatus.value
    when (currentListStatus) {
        is FilteredListAdapter.ListStatus.Success -> {
            // A null selection matches no item id, so a Success list with nothing selected still
            // takes the reset path.
            if (currentListStatus.itemList.any { it.id == selectedItemId.value }.not()) {
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }
        }
        is FilteredListAdapter.ListStatus.Error,
        is FilteredListAdapter.ListStatus.Empty -> {
            // Error and Empty reset without checking the id because no item can be shown, while
            // any other status leaves selection and navigation untouched.
            viewModel.selectedItemId.update { null }
            navigator.popUntilRoot()
        }
        else -> Unit
    }
}
