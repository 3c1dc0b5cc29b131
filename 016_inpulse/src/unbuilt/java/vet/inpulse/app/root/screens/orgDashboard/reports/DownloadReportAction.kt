/*
 * Adapts the view model's downloadReport into a two-argument callback, passing the PDF report UUID
 * and the target local path through by name.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import okio.Path

import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel

private class DownloadReportAction(
    private val viewModel: OrganizationReportDetailViewModel
) : (String, Path) -> Unit {
    override fun invoke(pdfReportUUID: String, localPath: Path) {
        viewModel.downloadReport(pdfReportUUID = pdfReportUUID, localPath = localPath)
    }
}
