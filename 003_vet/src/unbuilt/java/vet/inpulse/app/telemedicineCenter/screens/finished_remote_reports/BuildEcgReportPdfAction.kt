/*
 * Adapts the detail view model's buildEcgReportPdf into a (Path) -> Unit callback, passing the
 * received okio Path through unchanged as the path argument.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import okio.Path
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel

internal class BuildEcgReportPdfAction(
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel,
) : (Path) -> Unit {
    override fun invoke(path: Path) {
        viewModel.buildEcgReportPdf(
            path = path,
        )
    }
}
