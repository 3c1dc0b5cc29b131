/*
 * Sits between a raw epoch message source and ECG processing; EpochEcgFlow wraps each collection
 * of its source in this collector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage

// Passes on only ECG data messages from the given epoch onward
internal class EpochEcgDataCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Both tests must pass; a message from exactly the configured epoch still passes, while
        // dropped messages produce no emission at all.
        if (value.epoch >= epoch && value.message is EcgDataMessage) downstream.emit(value)
    }
}
