/*
 * Unwraps each Wi-Fi event message to its event and hands it to the downstream collector, one for
 * one, in arrival order.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventMapper(
    private val downstream: FlowCollector<WifiEvent>
): FlowCollector<WifiEventMessage> {
    override suspend fun emit(value: WifiEventMessage) {
        downstream.emit(value.event)
    }
}
