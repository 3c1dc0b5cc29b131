/*
 * Adapts the morphology view model's deleteAnalysis into an (Int) -> Unit callback; the index
 * passes straight through with no bounds check here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel

private class EcgAnalysisMorphologyDeleteAnalysis(private val viewModel: EcgAnalysisMorphologyViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.deleteAnalysis(index)
    }
}
