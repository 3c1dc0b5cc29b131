/*
 * Unwraps epoch-tagged messages to their Wifi event payloads and discards the epoch.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class InitWifiEventCollector(
    private val downstream: FlowCollector<WifiEventMessage>,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Throws ClassCastException unless upstream carries only Wifi event messages.
        downstream.emit(value.message as WifiEventMessage)
    }
}
