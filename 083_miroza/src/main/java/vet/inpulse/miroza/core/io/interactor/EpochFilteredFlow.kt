/*
 * A cold flow that filters nothing until collected. Each collect call wraps the caller's collector
 * in an EpochFilterCollector and starts a new collection of the upstream through it.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.Message

internal class EpochFilteredFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch,
    private val predicate: suspend (Message) -> Boolean
): Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        upstream.collect(EpochFilterCollector(
            downstream = collector,
            epoch = epoch,
            predicate = predicate
        ))
    }
}
