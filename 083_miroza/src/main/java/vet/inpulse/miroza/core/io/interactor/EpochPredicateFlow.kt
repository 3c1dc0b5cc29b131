/*
 * Wraps an upstream flow so that every collection runs its items through EpochPredicateCollector,
 * keeping messages from the given epoch onward that also satisfy the predicate.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class EpochPredicateFlow(
    private val flow: Flow<EpochMessage>,
    private val epoch: Epoch,
    private val predicate: suspend (Message) -> Boolean,
) : Flow<EpochMessage> {
    /**
     * Each collect call collects the upstream flow again, so the predicate runs once per item per
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) = flow
        .collect(
            EpochPredicateCollector(
            collector = collector,
            epoch = epoch,
            predicate = predicate,
        )
    )

}
