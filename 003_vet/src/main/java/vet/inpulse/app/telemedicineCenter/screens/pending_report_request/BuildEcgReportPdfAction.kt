/*
 * Wraps the detail view model as a (Path) -> Unit function that hands the given path to its ECG
 * report PDF builder.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import okio.Path
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class BuildEcgReportPdfAction(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
) : (Path) -> Unit {
    override fun invoke(path: Path) = viewModel
        .buildEcgReportPdf(path)
}
