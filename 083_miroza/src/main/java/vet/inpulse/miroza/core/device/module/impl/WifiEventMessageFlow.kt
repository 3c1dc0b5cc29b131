package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

/**
 * Lightweight wrapper over a flow of [WifiEventMessage] messages.
 */
class WifiEventMessageFlow (
    private val upstream: Flow<WifiEventMessage>
): Flow<WifiEventMessage> {
    override suspend fun collect(collector: FlowCollector<WifiEventMessage>) {
        // Each message is passed through ForwardingCollector, so collecting this flow collects the
        // upstream once per collector.
        upstream.collect(ForwardingCollector(collector))
    }
}
