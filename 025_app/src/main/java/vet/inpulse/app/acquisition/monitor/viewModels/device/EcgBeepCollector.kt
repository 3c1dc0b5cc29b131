/*
 * Animates the ECG heart briefly for each ECG beep: other beep sources are ignored, and each ECG
 * beep sets heartIsAnimating, waits 150 ms, then clears it.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.BeepSource

internal class EcgBeepCollector(private val viewModel: MonitorAcquisitionDeviceViewModel) : FlowCollector<BeepSource> {
    override suspend fun emit(value: BeepSource) {
        if (value != BeepSource.ECG) return
        viewModel.ecgBoxState.update { it.copy(heartIsAnimating = true) }
        // The heart stays in its animating state for these 150 ms before the flag is reset.
        delay(150L)
        viewModel.ecgBoxState.update { it.copy(heartIsAnimating = false) }
    }
}
