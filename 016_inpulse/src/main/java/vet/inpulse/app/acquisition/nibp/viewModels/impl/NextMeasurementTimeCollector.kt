/*
 * Writes each received duration into the view model's timeToNextNibpMeasurement state, replacing
 * the held value; the update lambda ignores the old one.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NextMeasurementTimeCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
) : FlowCollector<Duration> {
    override suspend fun emit(value: Duration) {
        viewModel.timeToNextNibpMeasurement.update { value }
    }
}
