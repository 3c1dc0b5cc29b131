/*
 * Packages the conclusion view model as a one-argument function object that accepts an
 * EcgReportParameter.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.core.models.model.EcgReportParameter

internal class SelectParameterRef(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : Function1<EcgReportParameter, Unit> {
    /**
     * Passes the received parameter unchanged to selectParameter and returns its Unit result.
     */
    override fun invoke(parameter: EcgReportParameter) = viewModel.selectParameter(parameter)
}
