/*
 * Logs each sampling rate it receives, then stores it as the view model's actual ECG sampling
 * rate, replacing the previous value.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SamplingRateCollector(
    private val viewModel: EcgAcquisitionDeviceViewModel,
) : FlowCollector<Float> {

    override suspend fun emit(value: Float) {
        viewModel.logger.d { "ECG sampling rate changed: $value" }
        viewModel.actualEcgSamplingRate.update { value }
    }
}
