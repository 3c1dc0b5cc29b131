package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.io.engine.EpochMessage

class EpochEcgFlow(
    private val source: Flow<EpochMessage>,
    private val epoch: Long,
) : Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        // Each collection wraps the collector anew, so every collector gets its own tagging with
        // the same epoch.
        source.collect(EpochTaggingCollector(collector, epoch))
    }
}
