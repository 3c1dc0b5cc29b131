/*
 * Turns the parallel view model's clearScrollToIndex into a no-argument callback, so invoking the
 * object simply runs that method.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel

private class ParallelClearScrollToIndex(
    private val viewModel: EcgAnalysisParallelViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearScrollToIndex()
}
