/*
 * Wraps an upstream flow so that every collection passes its items through EpochMessageCollector,
 * keeping only messages from the given epoch onward.
 */
package vet.inpulse.miroza.core.io.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class EpochMessageFlow(
    private val flow: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {
    /**
     * A new filtering collector is built on each collect call, so concurrent collectors never
     * share a wrapper.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) = flow
        .collect(
            EpochMessageCollector(
            collector = collector,
            epoch = epoch,
        )
    )
}
