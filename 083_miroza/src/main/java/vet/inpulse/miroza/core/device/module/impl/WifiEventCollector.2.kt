package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class WifiEventCollector<T>(
    private val downstream: FlowCollector<WifiEvent>,
) : FlowCollector<T> {
    /**
     * Casts each value to WifiEventMessage, so any other type throws ClassCastException, then
     * emits only its event.
     */
    override suspend fun emit(value: T) = with(value as WifiEventMessage) {
        downstream.emit(event)
    }
}
