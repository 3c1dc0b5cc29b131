/*
 * Wraps source so every collection goes through EpochFilterCollector, given the downstream
 * collector and the epoch fixed at construction.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.io.interactor.EpochFilterCollector

class EpochMessageFlow(
    private val source: Flow<EpochMessage>,
    private val epoch: Long,
) : Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        // Nothing is cached here, so each collect starts a fresh collection of source.
        source.collect(EpochFilterCollector(collector, epoch))
    }
}
