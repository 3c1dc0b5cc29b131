/*
 * Run as a suspend action, it checks the Voyager back stack depth and, only at depth one, nulls
 * the list view model's selectedItemId flow.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.update
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

/**
 * Clears the selected item when the navigator holds only a single screen.
 */
internal class SingleItemSelectionReset(
    private val navigator: Navigator,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) {
    suspend operator fun invoke() {
        // Any other depth, including an empty stack, leaves the selection as it is.
        if (navigator.items.size != 1)
            return

        viewModel.selectedItemId.update {
            null
        }
    }
}
