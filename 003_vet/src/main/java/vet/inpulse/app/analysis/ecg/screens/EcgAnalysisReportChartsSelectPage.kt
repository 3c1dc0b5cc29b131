/*
 * Adapts the report charts view model's selectPage into an (Int) -> Unit callback; the page number
 * is forwarded without a bounds check.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.charts.EcgAnalysisReportChartsViewModel

private class EcgAnalysisReportChartsSelectPage(private val viewModel: EcgAnalysisReportChartsViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.selectPage(page)
    }
}
