/*
 * Forwards only epoch-tagged messages that carry a BatteryInfoMessage and whose epoch is at or
 * after the given epoch. Every other message is silently dropped.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage

class BatteryEpochFilterCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Equal epochs pass, so messages from the current epoch itself are kept.
        if (value.epoch >= epoch && value.message is BatteryInfoMessage) {
            downstream.emit(value)
        }
    }
}
