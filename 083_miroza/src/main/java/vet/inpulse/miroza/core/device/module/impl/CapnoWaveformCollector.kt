/*
 * Republishes CO2Waveform values from a flow into the internal capno data stream of the owning
 * CapnoModuleImpl.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

/**
 * Collector that forwards CO2Waveform to module stream.
 */
internal class CapnoWaveformCollector(
    private val module: CapnoModuleImpl,
) : FlowCollector<CO2Waveform> {
    override suspend fun emit(value: CO2Waveform) {
        // Waits until that stream's emit returns before the upstream can produce its next value.
        module._capnoDataStream.emit(value)
    }
}
