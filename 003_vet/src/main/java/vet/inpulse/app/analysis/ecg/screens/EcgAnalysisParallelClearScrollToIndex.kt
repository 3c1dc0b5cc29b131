/*
 * Adapts the parallel view model's clearScrollToIndex into a no-argument () -> Unit callback that
 * forwards every call.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel

private class EcgAnalysisParallelClearScrollToIndex(private val viewModel: EcgAnalysisParallelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearScrollToIndex()
    }
}
