/*
 * Exposes a waveform flow as a cold flow of counter bytes: each collect call collects upstream
 * once, routing every frame through CapnoLostSampleMapCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

/**
 * CO2 波形计数器流。
 *
 * 将上游每一帧 [CO2Waveform] 映射为其 counter 字节并转发给下游 collector。
 */
internal class CapnoLostSampleFlow(
    private val upstream: Flow<CO2Waveform>,
) : Flow<Byte> {
    override suspend fun collect(collector: FlowCollector<Byte>) {
        upstream.collect(CapnoLostSampleMapCollector(collector))
    }
}
