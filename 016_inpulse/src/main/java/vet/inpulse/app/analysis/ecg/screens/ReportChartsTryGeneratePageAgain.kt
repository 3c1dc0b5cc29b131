/*
 * Wraps the report charts view model as an (Int) -> Unit callback. Each call hands the given page
 * index unchanged to tryGeneratePageAgain.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class ReportChartsTryGeneratePageAgain(
    private val viewModel: EcgAnalysisReportChartsViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.tryGeneratePageAgain(index)
}
