package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

/**
 * Wraps upstream so collectors see only Wifi events from the given epoch onward.
 */
class EpochEventFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {

    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        // A new filtering collector is made per collect call, so each collection filters
        // independently.
        upstream.collect(EpochEventCollector(collector, epoch))
    }
}
