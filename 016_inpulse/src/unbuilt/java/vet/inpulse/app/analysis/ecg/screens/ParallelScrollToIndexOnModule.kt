/*
 * Adapts the parallel view model to an (Int, EcgAnalysisModules) -> Unit callback, so an instance
 * can stand in for a lambda of that type. Each call passes the index, then the module, to
 * scrollToIndexOnModule.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel

private class ParallelScrollToIndexOnModule(
    private val viewModel: EcgAnalysisParallelViewModel,
) : (Int, EcgAnalysisModules) -> Unit {
    override fun invoke(index: Int, module: EcgAnalysisModules) = viewModel.scrollToIndexOnModule(index, module)
}
