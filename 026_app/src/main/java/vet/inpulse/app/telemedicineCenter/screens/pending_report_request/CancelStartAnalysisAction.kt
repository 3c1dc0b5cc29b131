/*
 * Wraps the detail view model's cancelStartAnalysis call as a no-argument function value, usable
 * wherever a () -> Unit is expected.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class CancelStartAnalysisAction(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelStartAnalysis()
}
