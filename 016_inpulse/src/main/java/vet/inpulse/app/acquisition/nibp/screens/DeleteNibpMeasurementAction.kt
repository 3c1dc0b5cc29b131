package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Deletes the NIBP measurement with the given UUID.
 */
internal class DeleteNibpMeasurementAction(
    private val viewModel: NibpAcquisitionViewModel,
) : (Uuid) -> Unit {

    /**
     * Deletes by UUID alone; no confirmation step is performed in this action.
     */
    override fun invoke(measurementId: Uuid) {
        viewModel.deleteNibpMeasurement(measurementId)
    }
}
