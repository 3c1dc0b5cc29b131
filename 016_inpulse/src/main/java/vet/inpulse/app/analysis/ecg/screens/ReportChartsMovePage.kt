/*
 * Adapts the report charts view model to an (Int, Int) -> Unit callback that forwards the from and
 * to indices to movePage in that order.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class ReportChartsMovePage(
    private val viewModel: EcgAnalysisReportChartsViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) = viewModel.movePage(from, to)
}
