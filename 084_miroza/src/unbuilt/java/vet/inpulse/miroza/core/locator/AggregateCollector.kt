/*
 * Records each device a scan loop emits in that loop's found set. A device whose mac and interface
 * is not yet in the shared list is appended with the current epoch-millisecond time, and the whole
 * list is then emitted downstream.
 */
package vet.inpulse.miroza.core.locator

import kotlin.time.Clock
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class AggregateCollector(
    private val foundDevicesOnThisLoop: MutableSet<DeviceMacAndInterface>,
    private val devices: MutableList<DeviceAndTime>,
    private val flow: FlowCollector<List<DeviceAndTime>>,
) : FlowCollector<Device> {

    override suspend fun emit(value: Device) {
        val now = Clock.System.now().toEpochMilliseconds()

        val deviceMacAndInterface = value.macAndInterface()
        // Added even when already known, so the set covers every device seen in this loop.
        foundDevicesOnThisLoop.add(deviceMacAndInterface)

        val alreadyFound = devices.alreadyFound(deviceMacAndInterface)

        logger.d { "found device: ${value.string()}. alreadyFound? $alreadyFound" }

        if (!alreadyFound) {
            devices.add(DeviceAndTime(value, now))
            flow.emit(devices)
        }
    }
}
