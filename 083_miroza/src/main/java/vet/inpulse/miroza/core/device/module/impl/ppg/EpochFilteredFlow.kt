/*
 * Wraps an EpochMessage flow so each collection gets only PPG data messages from the given epoch
 * onward.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

internal class EpochFilteredFlow(
    private val source: Flow<EpochMessage>,
    private val epoch: Epoch
) : Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        // Each collect call collects the source again and filters items as they arrive.
        source.collect(EpochFilteringCollector(collector, epoch))
    }
}
