/*
 * Returns a callback that hands a measurement's Uuid to the view model's deleteNibpMeasurement,
 * bound to that view model.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun MonitorAcquisitionScreen.deleteAutoNibpMeasurement(viewModel: MonitorAcquisitionViewModel): (Uuid) -> Unit {
    return viewModel::deleteNibpMeasurement
}
