/*
 * Adapts scrollToIndexOnModule into a two-argument callback; index and module reach the morphology
 * view model unchanged and in that order, so any range or module rule is enforced there.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel

private class EcgAnalysisMorphologyScrollToIndex(private val viewModel: EcgAnalysisMorphologyViewModel) : (Int, EcgAnalysisModules) -> Unit {
    override fun invoke(index: Int, module: EcgAnalysisModules) {
        viewModel.scrollToIndexOnModule(index, module)
    }
}
