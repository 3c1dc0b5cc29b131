/*
 * Schedules the next measurement after the sleep-interval mode's interval for every calculator
 * output received; only the arrival of an output matters, not its contents.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class SleepIntervalCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode
) : FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(output: NibpCalculatorOutput) {
        viewModel.scheduleNextMeasurement((mode as NibpMode.SleepInterval).interval)
    }
}
