/*
 * Clears the view model's selected item only when the navigator's back stack holds exactly one
 * screen.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

/**
 * Clean selection of detail item if only single element was pushed into stack.
 */
internal class ClearSelectionIfSingle(
        private val navigator: Navigator,
        private val viewModel: TelemedicineFinishedRemoteReportsListViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A stack of one screen has size 1 and triggers the clear. A stack of two or more screens,
        // or an empty stack, keeps the selection.
        if (
                navigator.items.size == 1

        ) {
            viewModel.selectedItemId.update { null }
        }
    }
}
