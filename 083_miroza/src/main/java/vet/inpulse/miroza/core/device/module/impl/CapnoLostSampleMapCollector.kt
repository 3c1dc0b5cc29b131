/*
 * Forwards each waveform frame's counter byte to the downstream collector, one emission per frame,
 * in arrival order.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

internal class CapnoLostSampleMapCollector(
    private val downstream: FlowCollector<Byte>,
) : FlowCollector<CO2Waveform> {
    override suspend fun emit(value: CO2Waveform) {
        downstream.emit(value.counter)
    }
}
