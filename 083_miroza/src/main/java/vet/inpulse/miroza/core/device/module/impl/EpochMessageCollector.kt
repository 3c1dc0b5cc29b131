package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

// Unwraps each epoch message into the wifi event message it carries.
class EpochMessageCollector<T>(
    private val downstream: FlowCollector<WifiEventMessage>,
) : FlowCollector<T> {
    /**
     * Unchecked casts: a value that is not an EpochMessage, or whose message is not a
     * WifiEventMessage, throws ClassCastException and ends collection.
     */
    override suspend fun emit(value: T): Unit = with(value as EpochMessage) {
        downstream.emit(message as WifiEventMessage)
    }
}
