/*
 * Narrows a waveform flow to its status parameters: each collect call collects upstream through
 * CapnoStatusMapCollector, so downstream sees one CO2Status for each frame that carries one.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.capno.CO2Status
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

/**
 * CO2 状态流。
 *
 * 从上游 [CO2Waveform] 流中取出 [CO2Status] 参数，其他类型的参数被忽略。
 */
internal class CapnoStatusFlow(
    private val upstream: Flow<CO2Waveform>,
) : Flow<CO2Status> {
    override suspend fun collect(collector: FlowCollector<CO2Status>) {
        upstream.collect(CapnoStatusMapCollector(collector))
    }
}
