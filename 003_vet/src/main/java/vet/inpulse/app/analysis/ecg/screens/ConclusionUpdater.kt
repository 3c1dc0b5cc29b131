/*
 * Wraps the conclusion view model as a (String) -> Unit callback, passing each conclusion text
 * straight to updateConclusion without changes.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class ConclusionUpdater(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (String) -> Unit {
    override fun invoke(conclusion: String) {
        viewModel.updateConclusion(conclusion)
    }
}
