/*
 * Unwraps each EpochMessage into its NibpEventMessage payload and forwards it, discarding the
 * epoch.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage

class EventMessageMapCollector(
    private val collector: FlowCollector<NibpEventMessage>,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // No filtering happens here; any other payload type makes the cast throw
        // ClassCastException.
        collector.emit(value.message as NibpEventMessage)
    }
}
