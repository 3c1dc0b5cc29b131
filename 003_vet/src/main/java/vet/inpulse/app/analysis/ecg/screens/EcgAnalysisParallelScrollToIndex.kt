/*
 * Adapts the parallel view model's scrollToIndexOnModule into a two-argument callback; index and
 * module pass through unchanged and unchecked, in that order.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel

private class EcgAnalysisParallelScrollToIndex(private val viewModel: EcgAnalysisParallelViewModel) : (Int, EcgAnalysisModules) -> Unit {
    override fun invoke(index: Int, module: EcgAnalysisModules) {
        viewModel.scrollToIndexOnModule(index, module)
    }
}
