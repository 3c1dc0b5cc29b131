/*
 * Resets the list view model's selected item id to null when the navigator holds exactly one
 * screen; invoke is a suspend extension on CoroutineScope.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

internal class ClearSelectionWhenSingleItemAction(
    private val navigator: Navigator,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) {
    suspend fun CoroutineScope.invoke() {
        // Any other stack size, including zero, leaves the selection untouched.
        if (navigator.items.size == 1) viewModel.selectedItemId.update { null }
    }
}
