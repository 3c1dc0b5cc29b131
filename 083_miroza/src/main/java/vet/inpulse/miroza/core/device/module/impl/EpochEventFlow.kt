/*
 * Cold flow that runs each collection of upstream through an EpochEventCollector, so downstream
 * receives only NibpEventMessage payloads at or after the configured epoch, still wrapped in
 * EpochMessage.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

class EpochEventFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch,
) : Flow<EpochMessage> {
    /**
     * Each collect call starts its own collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<EpochMessage>) =
        upstream.collect(
            EpochEventCollector(
                collector = collector,
                epoch = epoch,
            ),
        )
}
