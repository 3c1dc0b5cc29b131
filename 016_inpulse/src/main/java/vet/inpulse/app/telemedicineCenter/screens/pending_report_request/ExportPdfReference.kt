/*
 * Wraps the detail view model's exportPdf as a (Path) -> Unit function value, so invoking it
 * forwards the path unchanged.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import okio.Path
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

private class ExportPdfReference(
    private val receiver: TelemedicinePendingReportRequestDetailViewModel,
) : (Path) -> Unit {
    override fun invoke(pdfPath: Path) = receiver.exportPdf(pdfPath)
}
