/*
 * Turns requestReport on the view model into a no-argument callback that UI code can invoke.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class RequestReportAction(
    private val viewModel: EcgRecordProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestReport()
    }
}
