/*
 * Keeps the list's selection and the navigation stack in line with the latest list status. A
 * successful list that lacks the selected id, an error or an empty result each clear the selection
 * and pop back to the root screen. Any other status changes nothing.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

fun popSelectedItemIfMissing(
    viewModel: TelemedicineFinishedRemoteReportsListViewModel,
    navigator: Navigator,
    listStatus: ListStatus<RemoteReportRequestItem.Finished, Set<TelemedicineFilter>, FinishedReportsSorterOrder, Unit>,
    selectedItemId: Uuid?,
) {
    when (val status = listStatus) {
        is ListStatus.Success -> {
            // The selected report is no longer in the list: drop the selection and close its detail
            if (status
                    .itemList
                    .none { it.id == selectedItemId })
            {
                // Also taken for a successful but empty item list, since none returns true when
                // there are no items.
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }
        }
        is ListStatus.Error,
        is ListStatus.Empty -> {
            // Neither status has items to match, so the selection is dropped without checking the
            // id.
            viewModel.selectedItemId.update { null }
            navigator.popUntilRoot()
        }
        else -> {}
    }
}
