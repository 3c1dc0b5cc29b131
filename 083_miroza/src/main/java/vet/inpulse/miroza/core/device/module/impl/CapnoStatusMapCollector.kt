/*
 * Filters waveform frames down to their CO2Status parameters.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.capno.CO2Status
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

internal class CapnoStatusMapCollector(
    private val downstream: FlowCollector<CO2Status>,
) : FlowCollector<CO2Waveform> {
    override suspend fun emit(value: CO2Waveform) {
        // Frames whose parameters are any other type, or null, are dropped without emitting
        // anything downstream.
        val status = value.parameters as? CO2Status ?: return
        downstream.emit(status)
    }
}
