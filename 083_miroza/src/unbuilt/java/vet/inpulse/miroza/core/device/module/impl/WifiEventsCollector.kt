/*
 * Pushes each Wi-Fi event into the module's _events flow, suspending whenever that emit suspends.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent

internal class WifiEventsCollector(
    private val wifiModule: WifiModuleImpl
): FlowCollector<WifiEvent> {
    override suspend fun emit(value: WifiEvent) {
        wifiModule._events.emit(value)
    }
}
