/*
 * Turns a stream of Wi-Fi event messages into a stream of access points for the downstream
 * collector. Each incoming message is trace-logged, and only AccessPointFound events are logged
 * again and forward their access point. All other events stop here.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage

class AccessPointCollector(
    private val downstream: FlowCollector<AccessPoint>,
    private val wifiModule: WifiModuleImpl
): FlowCollector<WifiEventMessage> {
    override suspend fun emit(value: WifiEventMessage) {
        wifiModule.logger.t { ScanEventMessageLog(value).invoke() }
        val event = value.event
        if (event is WifiEvent.AccessPointFound) {
            wifiModule.logger.t { AccessPointFoundLog(event).invoke() }
            downstream.emit(event.ap)
        }
    }
}
