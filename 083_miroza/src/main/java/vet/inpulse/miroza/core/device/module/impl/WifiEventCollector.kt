/*
 * Unwraps each epoch-tagged message to its Wifi event payload and drops the epoch; it does no
 * filtering of its own.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventCollector(
    private val downstream: FlowCollector<WifiEventMessage>,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Throws ClassCastException for any message that is not a Wifi event.
        downstream.emit(value.message as WifiEventMessage)
    }
}
