/*
 * Exposes the view model's resetEcgSegments as a () -> Unit, so each invocation triggers one
 * reset.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class ResetEcgSegmentsAction(
    private val viewModel: EcgRecordProfileViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.resetEcgSegments()
}
