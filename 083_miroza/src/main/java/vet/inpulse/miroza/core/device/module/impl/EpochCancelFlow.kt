/*
 * Cold flow that, on each collect, collects upstream through an EpochCancelCollector, so
 * downstream sees only device-cancel messages from the configured epoch onwards.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

class EpochCancelFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {
    /**
     * Each collect call starts its own collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) =
        upstream.collect(
            EpochCancelCollector(
                collector = collector,
                epoch = epoch,
            ),
        )
}
