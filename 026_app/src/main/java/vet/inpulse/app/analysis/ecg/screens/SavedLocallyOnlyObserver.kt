/*
 * Connects the view model's onSavedLocallyOnly flow to a SavedLocallyOnlyCollector built from the
 * snackbar sender and the two shared state holders.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal class SavedLocallyOnlyObserver(
    private val viewModel: EcgAnalysisViewModel,
    private val snackbarSender: AppSnackbarSender,
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val showSavedLocallyOnlyDialog: MutableState<Boolean>,
) {
    /**
     * collect suspends until the flow completes or the calling coroutine is cancelled, so observe
     * does not return while it is collecting.
     */
    suspend fun observe() {
        viewModel.onSavedLocallyOnly.collect(
            SavedLocallyOnlyCollector(
                snackbarSender = snackbarSender,
                shouldCloseAfterSaved = shouldCloseAfterSaved,
                showSavedLocallyOnlyDialog = showSavedLocallyOnlyDialog,
            ),
        )
    }
}
