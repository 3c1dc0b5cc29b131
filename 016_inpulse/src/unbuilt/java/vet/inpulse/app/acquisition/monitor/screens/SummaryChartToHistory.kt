/*
 * Shares its target with the auto NIBP variant: the callback calls changeCurrentChartToHistory on
 * the given view model.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun MonitorAcquisitionScreen.summaryChartToHistory(viewModel: MonitorAcquisitionViewModel): () -> Unit {
    return viewModel::changeCurrentChartToHistory
}
