/*
 * Adapts the morphology view model's clearScrollToIndex into a no-argument () -> Unit callback
 * that forwards each call unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel

private class EcgAnalysisMorphologyClearScrollToIndex(private val viewModel: EcgAnalysisMorphologyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearScrollToIndex()
    }
}
