/*
 * Schedules the next measurement on the view model each time a calculator output is emitted, using
 * the sleep-interval mode's interval.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class SleepIntervalScheduler(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode
) : FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(value: NibpCalculatorOutput) {
        // The cast throws ClassCastException for any mode other than SleepInterval, so no
        // measurement is scheduled.
        mode as NibpMode.SleepInterval
        viewModel.scheduleNextMeasurement(mode.interval)
    }
}
