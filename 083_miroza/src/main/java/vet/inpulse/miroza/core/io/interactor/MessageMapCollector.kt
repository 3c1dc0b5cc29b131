/*
 * Adapts a collector of plain messages to receive epoch-tagged messages by dropping the epoch.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class MessageMapCollector(private val collector: FlowCollector<Message>) :
    FlowCollector<EpochMessage> {
    /**
     * No filtering is done here: every item is forwarded.
     */
    override suspend fun emit(value: EpochMessage) {
        collector.emit(value.message)
    }
}
