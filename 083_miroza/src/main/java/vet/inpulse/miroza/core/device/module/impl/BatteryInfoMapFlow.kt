/*
 * Maps a flow of EpochMessage to its BatteryInfoMessage payloads by routing each collection
 * through BatteryInfoMapCollector, so the source must already hold only battery messages.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage

class BatteryInfoMapFlow(private val source: Flow<EpochMessage>) : Flow<BatteryInfoMessage> {
    override suspend fun collect(collector: FlowCollector<BatteryInfoMessage>) {
        source.collect(BatteryInfoMapCollector(collector))
    }
}
