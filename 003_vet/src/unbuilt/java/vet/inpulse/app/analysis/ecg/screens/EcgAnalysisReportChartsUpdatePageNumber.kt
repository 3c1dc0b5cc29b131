/*
 * Adapts the report charts view model's updatePageNumber into an (Int, Int) -> Unit callback; the
 * index comes first and the new page number second, both unchecked.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class EcgAnalysisReportChartsUpdatePageNumber(private val viewModel: EcgAnalysisReportChartsViewModel) : (Int, Int) -> Unit {
    override fun invoke(index: Int, pageNumber: Int) {
        viewModel.updatePageNumber(index, pageNumber)
    }
}
