/*
 * Turns a flow of EpochMessage into a flow of their CapnoData payloads by collecting the upstream
 * through CapnoMessageMapCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.CapnoData

/**
 * Transparent EpochMessage -> CapnoData mapping flow.
 */
internal class CapnoMessageMapFlow(
    private val upstream: Flow<EpochMessage>,
) : Flow<CapnoData> {
    override suspend fun collect(collector: FlowCollector<CapnoData>) {
        // Each collect runs the upstream anew, and putting EpochCapnoFilterFlow upstream of this
        // flow keeps non-CapnoData messages away from the cast.
        upstream.collect(
            CapnoMessageMapCollector(
                downstream = collector,
            ),
        )
    }
}
