/*
 * Switches between ECG analysis modules with the keys F1 to F6 through the view model. It is a
 * key-event handler that returns whether it used the event.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

/**
 * Implements the function type, so an instance can be passed wherever a (KeyEvent) -> Boolean
 * handler is expected.
 */
internal class FunctionKeyModuleSelector(
    private val viewModel: EcgAnalysisViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // True marks the key as consumed. Any other key returns false and is left for other
        // handlers.
        return when (event.key) {
            Key.F1 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.MINI_HOLTER)
                true
            }

            Key.F2 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.PARALLEL)
                true
            }

            Key.F3 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.MORPHOLOGY)
                true
            }

            Key.F4 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.HRV)
                true
            }

            Key.F5 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.REPORT)
                true
            }

            Key.F6 -> {
                viewModel.setSelectedModule(EcgAnalysisModules.PDF)
                true
            }

            else -> false
        }
    }
}
