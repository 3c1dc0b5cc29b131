/*
 * Starts a dongle-based locate run by emptying the shared found-device set, so results from
 * earlier runs are dropped, then logs the start at debug level.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

fun DeviceLocatorServiceImpl.startLocatingBluetoothDongleDevices(
    collector: FlowCollector<Device>,
    devicesFound: MutableSet<Device>
) {
    devicesFound.clear()
    logger.d { "starting to locate all devices with BT-DONGLE" }
}
