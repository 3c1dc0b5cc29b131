/*
 * Keeps the list screen's selection consistent with the latest list status. When a successful list
 * no longer holds the selected item, or the status is Error or Empty, it clears the view model's
 * selectedItemId and pops the navigator back to its root screen. The selection is read through the
 * passed-in State but written to the view model's flow. Any other status leaves both untouched.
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

internal class ListStatusSelectionCheck(
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
    private val navigator: Navigator,
    private val listStatus: State<FilteredListAdapter.ListStatus<RemoteReportRequestItem.Pending, Set<TelemedicineFilter>, TelemedicineSorterOrder, Unit>>,
    private val selectedItemId: State<Uuid?>,
) {
    suspend operator fun invoke() {
        when (val status = listStatus.value) {
            is FilteredListAdapter.ListStatus.Success -> {
                // Drop the selection once the selected item is no longer in the list
                if (status.itemList.none { it.id == selectedItemId.value }) {
                    // When selectedItemId is null, this reset still runs unless some listed item
                    // has a null id, since no other id compares equal to null.
                    viewModel.selectedItemId.update {
                        null
                    }

                    navigator.popUntilRoot()
                }
            }

            is FilteredListAdapter.ListStatus.Error,
            is FilteredListAdapter.ListStatus.Empty -> {
                // Error and Empty clear the selection whatever its current value, then return to
                // the root.
                viewModel.selectedItemId.update {
                    null
                }

                navigator.popUntilRoot()
            }

            else -> Unit
        }
    }
}
