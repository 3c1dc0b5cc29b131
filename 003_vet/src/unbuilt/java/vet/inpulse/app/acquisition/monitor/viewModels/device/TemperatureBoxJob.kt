/*
 * Drives TemperatureBoxCollector from the module's temperature stream for as long as the stream
 * runs.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule

internal class TemperatureBoxJob(
    private val module: TemperatureAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    suspend operator fun CoroutineScope.invoke() {
        // The finally block runs on normal end, on error or on cancellation, and update does not
        // suspend, so the reset still happens after cancellation.
        try {
            module.temperatureSampleStream.collect(TemperatureBoxCollector(viewModel))
        } finally {
            // Clear the box once collection stops
            viewModel.temperatureBoxState.update { TemperatureBoxState.empty() }
        }
    }
}
