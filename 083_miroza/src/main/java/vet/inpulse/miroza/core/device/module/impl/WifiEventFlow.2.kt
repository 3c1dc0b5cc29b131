package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

/**
 * Lightweight wrapper mapping an upstream message flow to [WifiEvent] instances.
 */
class WifiEventFlow (
    private val upstream: Flow<WifiEventMessage>
): Flow<WifiEvent> {
    override suspend fun collect(collector: FlowCollector<WifiEvent>) {
        // Each collection maps messages one by one, keeping upstream order and suspending with the
        // downstream collector.
        upstream.collect(WifiEventMapper(collector))
    }
}
