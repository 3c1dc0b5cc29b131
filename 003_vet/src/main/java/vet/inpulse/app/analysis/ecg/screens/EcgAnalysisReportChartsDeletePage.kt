/*
 * Adapts the report charts view model's deletePage into an (Int) -> Unit callback; the page number
 * is forwarded without a bounds check.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class EcgAnalysisReportChartsDeletePage(private val viewModel: EcgAnalysisReportChartsViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.deletePage(page)
    }
}
