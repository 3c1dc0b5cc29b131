/*
 * Adapts the view model to an (EcgReportParameter) -> Unit callback, so a screen can pass the
 * parameter it was given straight to selectParameter.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.core.models.model.EcgReportParameter

class SelectParameterRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (EcgReportParameter) -> Unit {
    override fun invoke(parameter: EcgReportParameter) = viewModel.selectParameter(parameter)
}
