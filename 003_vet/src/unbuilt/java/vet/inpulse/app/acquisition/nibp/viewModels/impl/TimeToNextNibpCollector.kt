/*
 * Writes each remaining-time Duration it receives into the view model's timeToNextNibpMeasurement
 * state, replacing the previous value.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TimeToNextNibpCollector(private val viewModel: NibpAcquisitionViewModelImpl) : FlowCollector<Duration> {
    override suspend fun emit(value: Duration) {
        viewModel.timeToNextNibpMeasurement.update {
            value
        }
    }
}
