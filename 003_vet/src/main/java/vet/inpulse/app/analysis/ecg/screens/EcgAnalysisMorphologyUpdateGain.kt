/*
 * Turns the morphology view model's updateGain into an (EcgGain) -> Unit callback; each invocation
 * forwards the gain value as given.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.shared.models.EcgGain

private class EcgAnalysisMorphologyUpdateGain(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgGain) -> Unit {
    override fun invoke(gain: EcgGain) {
        viewModel.updateGain(gain)
    }
}
