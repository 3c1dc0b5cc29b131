/*
 * Unwraps each EpochMessage into its EcgDataMessage and forwards it downstream; no other message
 * type is expected.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage

class EcgDataMessageCollector(
    private val downstream: FlowCollector<EcgDataMessage>,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Any other message type makes this cast throw ClassCastException.
        val message = value.message as EcgDataMessage
        downstream.emit(message)
    }
}
