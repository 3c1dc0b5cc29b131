/*
 * Exposes the detail view model's exportPdf as a (Path) -> Unit, handing the caller's directory
 * path straight through unchanged.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import okio.Path
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class ExportPdfAction(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
) : (Path) -> Unit {
    override fun invoke(directory: Path) = viewModel.exportPdf(directory)
}
