/*
 * Reacts to the current list status by clearing the list view model's selection and popping the
 * navigator to its root screen when the selected request can no longer be shown. Both Compose
 * State values are read at call time, so each invoke uses the latest snapshot. Empty and Error
 * statuses always reset. Any status other than Success, Empty or Error leaves the selection and
 * stack unchanged.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

internal class PopRootWhenSelectionLostAction(
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
    private val navigator: Navigator,
    private val listStatusState: State<
            ListStatus<
                    RemoteReportRequestItem.Pending, Set<TelemedicineFilter>,
                    TelemedicineSorterOrder, Unit>>,
    private val selectedItemIdState: State<Uuid?>,
) {
    suspend fun CoroutineScope.invoke() {
        when (val listStatus = listStatusState.value) {
            is ListStatus.Success -> {
                // keep the selection while the selected request is still in the list
                if (listStatus.itemList.find { it.id == selectedItemIdState.value } != null) return

                // Reached when no item's id equals the selected id, for example after a refresh
                // has removed the selected request.
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }

            is ListStatus.Empty -> {
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }

            is ListStatus.Error -> {
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }

            else -> {}
        }
    }
}
