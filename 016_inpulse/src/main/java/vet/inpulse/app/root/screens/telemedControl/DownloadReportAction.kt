/*
 * Exposes the view model's downloadReport as a (String, Path) -> Unit callback forwarding each
 * report id and okio target path.
 */
package vet.inpulse.app.root.screens.telemedControl

import okio.Path

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailViewModel

private class DownloadReportAction(
    private val viewModel: TelemedicineReportDetailViewModel,
) : (String, Path) -> Unit {
    override fun invoke(id: String, path: Path) = viewModel.downloadReport(id, path)
}
