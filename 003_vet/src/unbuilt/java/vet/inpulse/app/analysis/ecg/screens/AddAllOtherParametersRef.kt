/*
 * Wraps the view model as a no-argument callback, and each invocation calls addAllOtherParameters
 * on the held view model.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

class AddAllOtherParametersRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.addAllOtherParameters()
}
