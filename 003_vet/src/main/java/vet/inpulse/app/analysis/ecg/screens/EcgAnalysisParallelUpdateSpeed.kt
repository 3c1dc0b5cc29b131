/*
 * Turns the parallel view model's updateSpeed into an (EcgSpeed) -> Unit callback that forwards
 * each speed unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.shared.models.EcgSpeed

private class EcgAnalysisParallelUpdateSpeed(private val viewModel: EcgAnalysisParallelViewModel) : (EcgSpeed) -> Unit {
    override fun invoke(speed: EcgSpeed) {
        viewModel.updateSpeed(speed)
    }
}
