/*
 * Passes a value to the wrapped collector only if its epoch is at or after the given epoch and its
 * payload is a PpgDataMessage.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage

internal class EpochFilteringCollector<T>(
    private val collector: FlowCollector<T>,
    private val epoch: Epoch
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException if a value is not an EpochMessage.
        val message = value as EpochMessage
        if (message.epoch >= epoch && message.message is PpgDataMessage) {
            collector.emit(value)
        }
    }
}
