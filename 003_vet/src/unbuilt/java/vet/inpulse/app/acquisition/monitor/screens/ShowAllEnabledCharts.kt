/*
 * Packages a showAllEnabledCharts call as a suspending block run with a CoroutineScope receiver.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
private class ShowAllEnabledCharts(
    private val viewModel: MonitorAcquisitionViewModel,
    private val isInPiPMode: Boolean,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.showAllEnabledCharts(isInPiPMode)
    }
}
