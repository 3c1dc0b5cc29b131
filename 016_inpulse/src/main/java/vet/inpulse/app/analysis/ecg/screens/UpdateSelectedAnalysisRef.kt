/*
 * Forwards an Int index to the view model's updateSelectedAnalysis through a one-argument
 * Function1 object.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class UpdateSelectedAnalysisRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) = viewModel.updateSelectedAnalysis(index)
}
