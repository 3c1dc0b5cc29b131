/*
 * Passes downstream only Wifi event messages whose epoch is at least the given epoch, and silently
 * drops all others.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class InitEpochEventCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
) : FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // Equal epochs pass, so events from the starting epoch itself are kept.
        if (value.epoch >= epoch) {
            if (value.message is WifiEventMessage) {
                downstream.emit(value)
            }
        }
    }
}
