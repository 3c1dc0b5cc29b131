/*
 * Adds each incoming count to the module's capnoLostSamples total; a zero leaves it unchanged, and
 * negatives subtract.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

/**
 * 累加丢包计数
 *
 * 每次接收到丢包数量时累加到总数
 */
internal class CapnoLostSamplesCollector(
    private val module: CapnoModuleImpl,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        module.capnoLostSamples.value += value
    }
}
