/*
 * Wraps the monitor view model as a no-argument callback that calls openHistoryChart each time it
 * is invoked.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class OpenHistoryChartAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openHistoryChart()
    }
}
