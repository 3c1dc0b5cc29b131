/*
 * Turns downloadData on the view model into a no-argument callback that UI code can hold and
 * invoke.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class DownloadDataAction(
    private val viewModel: EcgRecordProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadData()
    }
}
