/*
 * Exposes the parallel view model's gain setter as an (EcgGain) -> Unit callback, so each
 * invocation forwards the chosen gain to updateGain.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.shared.models.EcgGain

private class ParallelGain(
    private val viewModel: EcgAnalysisParallelViewModel,
) : (EcgGain) -> Unit {
    override fun invoke(gain: EcgGain) = viewModel.updateGain(gain)
}
