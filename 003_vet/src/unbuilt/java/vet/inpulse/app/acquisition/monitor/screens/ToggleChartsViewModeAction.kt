/*
 * Adapts the view model into a callback that passes a MonitorChartsViewMode to
 * toggleChartsViewMode; despite the toggle name, the caller supplies the mode.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class ToggleChartsViewModeAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<MonitorChartsViewMode, Unit> {
    override fun invoke(mode: MonitorChartsViewMode) {
        viewModel.toggleChartsViewMode(mode)
    }
}
