/*
 * Wraps a downstream collector and forwards only epoch messages whose epoch is not earlier than
 * the given one and whose message passes the predicate.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class EpochFilterCollector(
    private val downstream: FlowCollector<EpochMessage>,
    private val epoch: Epoch,
    private val predicate: suspend (Message) -> Boolean
): FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // we discard incoming messages that have an earlier epoch
        val filteredEmit = value.epoch >= epoch
                && predicate(value.message)
        // Because && short-circuits, the predicate runs only for messages that are not stale, and
        // messages from the same epoch pass.
        if(filteredEmit) {
            downstream.emit(value)
        }
    }
}
