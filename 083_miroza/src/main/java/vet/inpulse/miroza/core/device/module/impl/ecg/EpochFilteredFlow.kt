/*
 * Restricts a message flow to ECG/PPG messages at or after the given epoch; each collect
 * re-collects upstream through a fresh EpochFilteringCollector.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class EpochFilteredFlow(
    private val upstream: Flow<EpochMessage>,
    private val epoch: Epoch
) : Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        upstream.collect(EpochFilteringCollector(collector, epoch))
    }
}
