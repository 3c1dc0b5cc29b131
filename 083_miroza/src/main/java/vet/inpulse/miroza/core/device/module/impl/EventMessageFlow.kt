/*
 * Turns a flow of EpochMessage into a flow of NibpEventMessage by collecting upstream through
 * EventMessageMapCollector, which drops the epoch and keeps only the payload.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage

class EventMessageFlow(
    private val upstream: Flow<EpochMessage>,
) : Flow<NibpEventMessage> {
    /**
     * Upstream must carry only NIBP event payloads, such as EpochEventFlow output, or collection
     * fails.
     */
    override suspend fun collect(collector: FlowCollector<NibpEventMessage>) =
        upstream.collect(
            EventMessageMapCollector(
                collector = collector,
            ),
        )
}
