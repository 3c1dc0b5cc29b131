/*
 * Wraps the view model as a no-argument callback, and each invocation calls
 * selectAllSuggestedParameters on the held view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

class SelectAllSuggestedParametersRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.selectAllSuggestedParameters()
}
