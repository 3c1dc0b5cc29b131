/*
 * Clears the selected report id in the list view model, but only when the navigator stack holds
 * one screen.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.update
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

fun clearSelectionIfSingleTab(
    navigator: Navigator,
    viewModel: TelemedicineFinishedRemoteReportsListViewModel,
) {
    // With more than one screen on the stack, the selection is kept.
    if (navigator.items.size == 1) viewModel.selectedItemId.update { null }
}
