/*
 * Wraps the view model as a (String) -> Unit callback, and each call hands its conclusion string
 * straight to updateConclusion.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

class UpdateConclusionRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (String) -> Unit {
    override fun invoke(conclusion: String) = viewModel.updateConclusion(conclusion)
}
