/*
 * Wraps the mini-holter view model as an (EcgSpeed) -> Unit callback that passes each chosen speed
 * on to updateSpeed unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.shared.models.EcgSpeed

internal class MiniHolterSpeedUpdater(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (EcgSpeed) -> Unit {
    override fun invoke(speed: EcgSpeed) {
        viewModel.updateSpeed(speed)
    }
}
