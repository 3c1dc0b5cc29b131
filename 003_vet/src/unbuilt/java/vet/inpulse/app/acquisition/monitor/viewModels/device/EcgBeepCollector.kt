/*
 * Turns each beep from the stream into a short pulse of the view model's ecgBoxState beeping flag,
 * set on arrival and cleared 150 ms later.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.BeepSource

internal class EcgBeepCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<BeepSource> {
    override suspend fun emit(value: BeepSource) {
        // Briefly flag the ECG box as beeping for each beep
        viewModel.ecgBoxState.update { it.copy(beeping = true) }
        // emit stays suspended for these 150 ms, so the next beep is handled only after the flag
        // is cleared.
        delay(150)
        viewModel.ecgBoxState.update { it.copy(beeping = false) }
    }
}
