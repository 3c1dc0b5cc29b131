/*
 * Each collect of this flow collects the upstream once, wrapping the caller's collector in
 * PulseBeepFilterCollector.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * Canal de BeepSource cuya emisión se silencia
 * cuando [EcgAcquisitionDeviceViewModel.isEcgSoundActive] está desactivado.
 */
internal class PulseBeepFilterFlow<T : BeepSource>(
    private val upstream: Flow<T>,
    private val viewModel: EcgAcquisitionDeviceViewModel
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Nothing runs until collect is called, and each call starts its own collection of the
        // upstream.
        upstream.collect(PulseBeepFilterCollector(collector, viewModel))
    }
}
