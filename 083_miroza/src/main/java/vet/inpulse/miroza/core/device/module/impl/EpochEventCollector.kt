/*
 * Forwards to the wrapped collector only NIBP event messages whose epoch is at least the
 * configured one, dropping older epochs and other message types.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage

// Passes on NIBP event messages from the given epoch onwards.
class EpochEventCollector<T>(
    private val collector: FlowCollector<T>,
    private val epoch: Epoch,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast requires every value to be an EpochMessage; with epoch 5, messages from epoch 4
        // drop while epoch 5 or 6 pass.
        if ((value as EpochMessage).epoch >= epoch && value.message is NibpEventMessage) {
            collector.emit(value)
        }
    }
}
