/*
 * Wraps the mini-holter view model as a no-argument callback that calls clearScrollToIndex each
 * time it runs.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel

internal class MiniHolterScrollClearer(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearScrollToIndex()
    }
}
