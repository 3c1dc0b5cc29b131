/*
 * Wraps the detail view model as a () -> Unit callback that starts its analysis when invoked.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class StartAnalysisAction(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel
        .startAnalysis()
}
