/*
 * Exposes the view model's selectAllSuggestedParameters action as a Function0, so a call with no
 * arguments forwards straight to it.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class SelectAllSuggestedParametersRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.selectAllSuggestedParameters()
}
