/*
 * No-argument function value that calls the view model's saveAnalysis.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class SaveAnalysisAction(
    private val viewModel: EcgAnalysisViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveAnalysis()
    }
}
