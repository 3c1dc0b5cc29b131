/*
 * Adapts the report charts view model's tryAgainPage into an (Int) -> Unit callback, forwarding
 * the page number unchecked on each call.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class EcgAnalysisReportChartsTryAgainPage(private val viewModel: EcgAnalysisReportChartsViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.tryAgainPage(page)
    }
}
