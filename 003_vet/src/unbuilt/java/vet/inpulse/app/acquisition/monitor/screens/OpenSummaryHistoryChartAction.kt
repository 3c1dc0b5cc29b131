/*
 * No-argument callback that opens the history chart through the same openHistoryChart call the
 * non-summary action makes.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class OpenSummaryHistoryChartAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openHistoryChart()
    }
}
