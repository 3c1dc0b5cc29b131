/*
 * Turns the morphology view model's updateSpeed into an (EcgSpeed) -> Unit callback that forwards
 * each chosen speed unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.shared.models.EcgSpeed

private class EcgAnalysisMorphologyUpdateSpeed(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgSpeed) -> Unit {
    override fun invoke(speed: EcgSpeed) {
        viewModel.updateSpeed(speed)
    }
}
