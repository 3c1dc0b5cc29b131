/*
 * Callable object that passes an optional index and a report parameter to the conclusion view
 * model to update a selected parameter.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.core.models.model.EcgReportParameter

internal class SelectedParameterUpdater(private val viewModel: EcgAnalysisReportConclusionViewModel) {
    /**
     * A null index goes through unchanged to the view model.
     */
    operator fun invoke(index: Int?, parameter: EcgReportParameter) {
        viewModel.updateSelectedParameter(index, parameter)
    }
}
