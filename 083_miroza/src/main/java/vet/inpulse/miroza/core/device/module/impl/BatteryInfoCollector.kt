/*
 * Pushes the info payload of each BatteryInfoMessage into the module's _batteryInfo flow,
 * suspending for as long as that emit suspends.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage

internal class BatteryInfoCollector(
    private val module: ProtocolV2BatteryModuleImpl
) : FlowCollector<BatteryInfoMessage> {
    override suspend fun emit(value: BatteryInfoMessage) {
        module._batteryInfo.emit(value.info)
    }
}
