/*
 * Wraps the HRV view model as an (Int) -> Unit callback that hands each step value unchanged to
 * updateHistogramStep.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.hrv.EcgAnalysisHrvViewModel

private class HrvHistogramStep(
    private val viewModel: EcgAnalysisHrvViewModel,
) : (Int) -> Unit {
    override fun invoke(step: Int) = viewModel.updateHistogramStep(step)
}
