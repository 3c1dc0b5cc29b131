/*
 * Unwraps each EpochMessage into its BatteryInfoMessage for the downstream collector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage

class BatteryInfoMapCollector(private val downstream: FlowCollector<BatteryInfoMessage>) :
    FlowCollector<EpochMessage> {
    override suspend fun emit(value: EpochMessage) {
        // The cast throws ClassCastException for any other message type, so the source must
        // already be filtered, for example by BatteryEpochFilterFlow.
        downstream.emit(value.message as BatteryInfoMessage)
    }

}
