/*
 * Screens epoch-tagged messages before they reach the downstream collector, with the epoch
 * threshold fixed for this collector's lifetime.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.EcgPpgData

internal class EpochFilteringCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Only ECG/PPG data from the current epoch onwards is passed on
        if (value.epoch >= epoch && value.message is EcgPpgData) {
            // Rejected messages are dropped without any signal, and accepted ones are forwarded
            // unchanged, epoch included.
            downstream.emit(value)
        }
    }
}
