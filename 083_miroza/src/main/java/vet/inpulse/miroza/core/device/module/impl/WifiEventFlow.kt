/*
 * Turns a flow of epoch-tagged messages into bare Wifi events by collecting upstream through a
 * WifiEventCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventFlow(
    private val upstream: Flow<EpochMessage>,
) : Flow<WifiEventMessage> {

    override suspend fun collect(collector: FlowCollector<WifiEventMessage>) {
        // Upstream must hold only Wifi events, or collection throws.
        upstream.collect(WifiEventCollector(collector))
    }

}
