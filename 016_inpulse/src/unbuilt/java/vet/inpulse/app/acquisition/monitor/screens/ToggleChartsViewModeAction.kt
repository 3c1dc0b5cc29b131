/*
 * Returns the view model's toggleChartsViewMode as a bound callback; each call forwards the
 * MonitorChartsViewMode value passed to it.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun toggleChartsViewModeAction(viewModel: MonitorAcquisitionViewModel): (MonitorChartsViewMode) -> Unit {
    return viewModel::toggleChartsViewMode
}
