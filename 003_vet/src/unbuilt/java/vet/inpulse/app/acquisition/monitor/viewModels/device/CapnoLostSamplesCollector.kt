/*
 * Stores each reported lost-sample count in the view model's capnoLostSamples, overwriting the
 * previous count, and then logs that count at debug level.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CapnoLostSamplesCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.capnoLostSamples.update { value }
        viewModel.logger.d { "Capno lost samples: $value" }
    }
}
