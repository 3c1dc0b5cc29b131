/*
 * Adapts the HRV view model to a (Boolean) -> Unit callback, forwarding each flag unchanged to
 * updateHistogramControlledByGroupsAmount.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class HrvHistogramControlledByGroupsAmount(
    private val viewModel: EcgAnalysisHrvViewModel,
) : (Boolean) -> Unit {
    override fun invoke(controlled: Boolean) = viewModel.updateHistogramControlledByGroupsAmount(controlled)
}
