/*
 * Adapts the parallel view model's setShowRPeaks into a (Boolean) -> Unit callback that forwards
 * the flag as given.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel

private class ParallelShowRPeaks(
    private val viewModel: EcgAnalysisParallelViewModel,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) = viewModel.setShowRPeaks(show)
}
