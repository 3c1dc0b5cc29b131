/*
 * Wraps the mini-holter view model as an (EcgGain) -> Unit callback that hands each chosen gain to
 * updateGain unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.shared.models.EcgGain

internal class MiniHolterGainUpdater(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (EcgGain) -> Unit {
    override fun invoke(gain: EcgGain) {
        viewModel.updateGain(gain)
    }
}
