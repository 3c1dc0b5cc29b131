/*
 * Turns a flow of device-and-time pairs into a flow of devices. Each collection collects the
 * upstream flow and emits only each pair's device, dropping the time.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceAndTime

class TryToReconnectDeviceFlow(private val flow: Flow<DeviceAndTime>) : Flow<Device> {
    override suspend fun collect(collector: FlowCollector<Device>) {
        flow.collect {
            collector.emit(it.device)
        }
    }
}
