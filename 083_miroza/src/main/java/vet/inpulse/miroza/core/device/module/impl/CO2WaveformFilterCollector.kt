/*
 * Passes only CO2Waveform values from an untyped stream to the wrapped collector, unchanged and in
 * order.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

/**
 * Collector that filters for CO2Waveform results.
 */
internal class CO2WaveformFilterCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null value fails this check and is dropped.
        if (value is CO2Waveform) {
            downstream.emit(value)
        }
    }
}
