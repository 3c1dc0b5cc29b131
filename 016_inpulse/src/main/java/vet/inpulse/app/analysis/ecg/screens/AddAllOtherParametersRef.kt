/*
 * Adapts the conclusion view model's addAllOtherParameters action into a no-argument Function0
 * object that callers can invoke.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class AddAllOtherParametersRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.addAllOtherParameters()
}
