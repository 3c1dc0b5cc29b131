/*
 * Unwraps each EpochMessage and forwards only its inner message to a NibpDataMessage collector,
 * discarding the epoch.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage

class NibpDataMapCollector(
    private val collector: FlowCollector<NibpDataMessage>
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // The message must already be a NibpDataMessage; any other type makes this cast throw.
        collector.emit(value.message as NibpDataMessage)
    }
}
