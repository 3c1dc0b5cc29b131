/*
 * Forwards to the wrapped collector only those messages whose epoch is at or after the configured
 * epoch, and silently drops older ones.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class EpochMessageCollector(
    private val collector: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
) : FlowCollector<EpochMessage> {

    override suspend fun emit(value: EpochMessage) {
        // Epochs are compared with >=, so messages from the starting epoch itself pass through.
        if (value.epoch >= epoch && value.message is Message) {
            collector.emit(value)
        }
    }

}
