/*
 * Forwards messages to the wrapped collector only when their epoch is at or after the configured
 * epoch and the suspending predicate accepts them.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class EpochPredicateCollector(
    private val collector: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
    private val predicate: suspend (Message) -> Boolean,
) : FlowCollector<EpochMessage> {

    override suspend fun emit(value: EpochMessage) {
        // The epoch test runs first and && short-circuits, so the predicate is never called for
        // messages from earlier epochs.
        if (value.epoch >= epoch && predicate(value.message)) {
            collector.emit(value)
        }
    }

}
