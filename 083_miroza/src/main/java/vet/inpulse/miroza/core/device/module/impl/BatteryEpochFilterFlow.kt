/*
 * Each collect runs the source through a new BatteryEpochFilterCollector, so nothing is filtered
 * until the flow is collected and no state carries over between collections.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.Epoch
import vet.inpulse.miroza.core.io.engine.EpochMessage

class BatteryEpochFilterFlow(
    private val source: Flow<EpochMessage>,
    private val epoch: Epoch
) : Flow<EpochMessage> {
    override suspend fun collect(collector: FlowCollector<EpochMessage>) {
        source.collect(BatteryEpochFilterCollector(collector, epoch))
    }
}
