/*
 * Adapts the detail view model's startAnalysis so it can be passed wherever a () -> Unit callback
 * is expected.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel

internal class StartAnalysisAction(
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startAnalysis()
    }
}
