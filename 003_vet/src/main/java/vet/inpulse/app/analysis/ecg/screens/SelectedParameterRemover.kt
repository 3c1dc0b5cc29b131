/*
 * Callable object that passes an index to the conclusion view model, which removes the selected
 * parameter at that position.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class SelectedParameterRemover(private val viewModel: EcgAnalysisReportConclusionViewModel) {
    operator fun invoke(index: Int) {
        viewModel.removeSelectedParameter(index)
    }
}
