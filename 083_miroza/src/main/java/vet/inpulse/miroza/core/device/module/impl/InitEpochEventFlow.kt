/*
 * Wraps an upstream flow so that each collector receives only Wifi events from the given epoch
 * onward.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

class InitEpochEventFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {

    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        // Every collect re-collects upstream with a fresh filtering wrapper, so collectors share
        // no state.
        upstream.collect(InitEpochEventCollector(collector, epoch))
    }
}
