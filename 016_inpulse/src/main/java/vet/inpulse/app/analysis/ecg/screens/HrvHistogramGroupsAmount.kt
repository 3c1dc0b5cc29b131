/*
 * Wraps the HRV view model as an (Int) -> Unit callback that passes each amount straight to
 * updateHistogramGroupsAmount.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class HrvHistogramGroupsAmount(
    private val viewModel: EcgAnalysisHrvViewModel,
) : (Int) -> Unit {
    override fun invoke(amount: Int) = viewModel.updateHistogramGroupsAmount(amount)
}
