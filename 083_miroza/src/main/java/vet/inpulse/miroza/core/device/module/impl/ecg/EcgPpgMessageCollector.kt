/*
 * Unwraps epoch-tagged messages into their ECG/PPG payload, dropping the epoch before forwarding
 * downstream.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgPpgData

internal class EcgPpgMessageCollector(
    private val downstream: FlowCollector<EcgPpgData>
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // A payload that is not EcgPpgData makes this cast throw ClassCastException, ending
        // collection.
        downstream.emit(value.message as EcgPpgData)
    }
}
