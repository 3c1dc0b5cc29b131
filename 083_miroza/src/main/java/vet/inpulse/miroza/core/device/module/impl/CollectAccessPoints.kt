/*
 * Extension on an access point collector that collects the Wi-Fi message source through an
 * AccessPointCollector, so it suspends until the source ends or fails.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

suspend fun FlowCollector<AccessPoint>.collectAccessPoints(
    source: Flow<WifiEventMessage>,
    wifiModule: WifiModuleImpl
) {
    source.collect(AccessPointCollector(this, wifiModule))
}
