/*
 * Adapts the detail view model's PDF export to a plain (Path) -> Unit function; each call forwards
 * the given path to exportPdf.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import okio.Path
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel

internal class FinishedReportExportPdfAction(
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel
) : Function1<Path, Unit> {

    override operator fun invoke(path: Path) {
        viewModel.exportPdf(path)
    }

}
