/*
 * Closes the analysis windows whenever the view model reports a save while the flag is set.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

context(viewModel: EcgAnalysisViewModel)
internal suspend fun collectSavedEvents(
    shouldCloseAfterSaved: MutableState<Boolean>,
    windowManager: WindowManager,
    windowController: WindowController?,
) {
    viewModel.onSaved.collect {
        // The flag is read on each save, so changes made after collection starts still take
        // effect.
        if (shouldCloseAfterSaved.value) {
            closeAnalysisWindows(windowManager, windowController)
        }
    }
}
