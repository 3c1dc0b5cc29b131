/*
 * No-argument callback that opens the online chart through the same openOnlineChart call the
 * non-summary action makes.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class OpenSummaryOnlineChartAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openOnlineChart()
    }
}
