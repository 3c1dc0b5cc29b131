/*
 * Unwraps each epoch message and forwards its payload, cast to ECG data, to the downstream
 * collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage

internal class EcgMessageCollector(
    private val downstream: FlowCollector<EcgDataMessage>,
) : FlowCollector<EpochMessage> {
    /**
     * Every message reaching here must be an EcgDataMessage, or the cast throws ClassCastException
     * and ends the collection.
     */
    override suspend fun emit(value: EpochMessage) = downstream.emit(value.message as EcgDataMessage)
}
