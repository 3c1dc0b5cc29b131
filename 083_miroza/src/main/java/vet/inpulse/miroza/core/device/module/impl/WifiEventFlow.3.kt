package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

/**
 * Maps wifi event messages to their events; each collect runs the source anew, so nothing is
 * cached or shared.
 */
class WifiEventFlow(
    private val source: Flow<WifiEventMessage>,
): Flow<WifiEvent> {
    override suspend fun collect(collector: FlowCollector<WifiEvent>) {
        source.collect(WifiEventCollector(collector))
    }
}
