/*
 * Binds the view model's measurement deletion to a callback that takes the measurement's Uuid.
 */
package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun measurementDeleter(viewModel: NibpAcquisitionViewModel): (Uuid) -> Unit {
    return viewModel::deleteNibpMeasurement
}
