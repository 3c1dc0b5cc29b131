/*
 * Forwards beep values downstream only while the view model reports ECG sound as active.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.BeepSource

internal class PulseBeepFilterCollector<T : BeepSource>(
    private val downstream: FlowCollector<T>,
    private val viewModel: EcgAcquisitionDeviceViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Read on every value, so muted beeps are dropped rather than buffered.
        if (viewModel.isEcgSoundActive.value) {
            downstream.emit(value)
        }
    }
}
