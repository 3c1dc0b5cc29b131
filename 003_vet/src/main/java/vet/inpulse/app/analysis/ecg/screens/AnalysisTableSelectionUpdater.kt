/*
 * Wraps the conclusion view model in a callable object that passes a table row index on, so that
 * row becomes the selected analysis.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal class AnalysisTableSelectionUpdater(private val viewModel: EcgAnalysisReportConclusionViewModel) {
    operator fun invoke(index: Int) {
        viewModel.updateAnalysesParametersTableSelectedAnalysis(index)
    }
}
