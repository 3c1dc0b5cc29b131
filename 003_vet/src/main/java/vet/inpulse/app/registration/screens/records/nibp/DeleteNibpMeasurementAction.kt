/*
 * Wraps the view model's deleteNibpMeasurement as a Uuid-to-Unit callback, so a measurement row
 * can report its own id when removal is requested.
 */
package vet.inpulse.app.registration.screens.records.nibp

import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class DeleteNibpMeasurementAction(
    private val viewModel: NibpRecordProfileViewModel
): (Uuid) -> Unit {
    /**
     * Forwards only the id; the view model resolves which measurement it names.
     */
    override fun invoke(input: Uuid) = viewModel.deleteNibpMeasurement(input)
}
