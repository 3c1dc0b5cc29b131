package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage

/**
 * Flow wrapper of [NibpDataMessage], only from [epoch] onwards
 *
 * Returns the raw [EpochMessage] instead of [NibpDataMessage]
 */
class NibpEpochFilterFlow(
    private val flow: Flow<EpochMessage>,
    private val epoch: Epoch
) : Flow<EpochMessage> {
    /**
     * Each collect builds a fresh filter around the given collector, so the flow stays cold and
     * every collector sees the whole upstream.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        flow.collect(NibpEpochFilter(collector, epoch))
    }
}
