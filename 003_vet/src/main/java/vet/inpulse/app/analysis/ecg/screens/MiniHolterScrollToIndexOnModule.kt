/*
 * Wraps the mini-holter view model as an (Int, EcgAnalysisModules) -> Unit callback, forwarding
 * the index and the modules value in the same order to scrollToIndexOnModule.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel

internal class MiniHolterScrollToIndexOnModule(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (Int, EcgAnalysisModules) -> Unit {
    override fun invoke(index: Int, modules: EcgAnalysisModules) {
        viewModel.scrollToIndexOnModule(index, modules)
    }
}
