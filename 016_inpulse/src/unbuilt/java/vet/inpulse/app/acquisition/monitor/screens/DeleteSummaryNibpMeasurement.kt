/*
 * Shares its target with the auto NIBP variant: the returned callback forwards a Uuid to
 * deleteNibpMeasurement on that view model.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun MonitorAcquisitionScreen.deleteSummaryNibpMeasurement(viewModel: MonitorAcquisitionViewModel): (Uuid) -> Unit {
    return viewModel::deleteNibpMeasurement
}
