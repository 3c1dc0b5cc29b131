/*
 * Adapts the view model to an (Int) -> Unit callback that forwards the analysis index unchanged to
 * updateSelectedAnalysis, with no range check here.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

class UpdateSelectedAnalysisRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (Int) -> Unit {
    override fun invoke(analysisIndex: Int) =
        viewModel.updateSelectedAnalysis(analysisIndex)
}
