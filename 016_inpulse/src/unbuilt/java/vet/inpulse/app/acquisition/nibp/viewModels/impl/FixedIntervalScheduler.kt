/*
 * Reacts to every emitted state, whatever its value, by scheduling the next measurement on the
 * view model using the fixed-interval mode's interval.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpState

internal class FixedIntervalScheduler(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode
) : FlowCollector<NibpState> {
    override suspend fun emit(value: NibpState) {
        // The cast throws ClassCastException when the mode is not FixedInterval, before anything
        // is scheduled.
        mode as NibpMode.FixedInterval
        viewModel.scheduleNextMeasurement(mode.interval)
    }
}
