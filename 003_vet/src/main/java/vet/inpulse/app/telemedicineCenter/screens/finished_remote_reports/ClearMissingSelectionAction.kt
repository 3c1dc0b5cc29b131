/*
 * Resets the detail selection when the finished-reports list no longer contains the selected
 * report. It reads the list status and the selected id from Compose State holders. When the
 * selected report is missing, it clears the view model's selectedItemId and pops the navigator
 * back to its root screen.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

internal class ClearMissingSelectionAction(
        private val viewModel: TelemedicineFinishedRemoteReportsListViewModel,
        private val navigator: Navigator,
        private val listStatusDelegate: State<
                FilteredListAdapter.ListStatus<
                        RemoteReportRequestItem.Finished,
                        Set<TelemedicineFilter>,
                        FinishedReportsSorterOrder,
                        Unit>>,
        private val selectedItemIdDelegate: State<Uuid?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The status is read once into a local val so that the smart cast in each branch applies
        // to a single snapshot.
        val status = listStatusDelegate.value
        when (status) {
            is FilteredListAdapter.ListStatus.Success -> {
                // For example, with selected id X and items A and B, none returns true and the
                // reset runs. If any item has id X, nothing changes.
                if (status.itemList.none { item ->
                            item.id == selectedItemIdDelegate.value
                        }
                ) {
                    viewModel.selectedItemId.update { null }
                    navigator.popUntilRoot()
                }
            }

            is FilteredListAdapter.ListStatus.Error, is FilteredListAdapter.ListStatus.Empty -> {
                // An error or empty list cannot hold the selected report, so the same reset runs
                // without checking the items.
                viewModel.selectedItemId.update { null }
                navigator.popUntilRoot()
            }

            else -> Unit
        }
    }
}
