/*
 * Turns the parallel view model's updateGain into an (EcgGain) -> Unit callback that forwards each
 * gain unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.shared.models.EcgGain

private class EcgAnalysisParallelUpdateGain(private val viewModel: EcgAnalysisParallelViewModel) : (EcgGain) -> Unit {
    override fun invoke(gain: EcgGain) {
        viewModel.updateGain(gain)
    }
}
