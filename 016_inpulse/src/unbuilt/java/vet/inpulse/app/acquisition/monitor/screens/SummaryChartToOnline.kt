/*
 * Shares its target with the auto NIBP variant: the callback calls changeCurrentChartToOnline on
 * the given view model.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun MonitorAcquisitionScreen.summaryChartToOnline(viewModel: MonitorAcquisitionViewModel): () -> Unit {
    return viewModel::changeCurrentChartToOnline
}
