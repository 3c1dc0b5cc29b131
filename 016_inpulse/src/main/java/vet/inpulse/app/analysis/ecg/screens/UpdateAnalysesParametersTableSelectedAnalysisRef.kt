/*
 * Turns an Int index into a call of the view model's
 * updateAnalysesParametersTableSelectedAnalysis, packaged as a Function1.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class UpdateAnalysesParametersTableSelectedAnalysisRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : Function1<Int, Unit> {
    /**
     * The index is passed through unchanged.
     */
    override fun invoke(index: Int) = viewModel.updateAnalysesParametersTableSelectedAnalysis(index)
}
