/*
 * Writes each temperature sample into the view model's temperature box state as display strings.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.miroza.core.device.data.TemperatureData

internal class TemperatureBoxCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<TemperatureData> {
    override suspend fun emit(data: TemperatureData) {
        // update retries this lambda if another writer changed the state in the meantime, and copy
        // keeps every field other than t1, t2 and delta.
        viewModel.temperatureBoxState.update { state ->
            state.copy(
                t1 = data.t1.formatAsStringOrDashIfNullOrZero(),
                t2 = data.t2.formatAsStringOrDashIfNullOrZero(),
                delta = data.delta.formatAsStringOrDashIfNullOrZero(),
            )
        }
    }
}
