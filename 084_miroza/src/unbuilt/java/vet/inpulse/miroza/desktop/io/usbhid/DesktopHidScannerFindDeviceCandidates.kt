/*
 * Turns each attached HID device into USB interface info and emits the ones that pass the caller's
 * check as partial scan results, in list order.
 */
package vet.inpulse.miroza.desktop.io.usbhid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

import org.hid4java.HidDevice

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.ScanResult

internal fun DesktopHidScanner.findDeviceCandidates(
    validate: (DeviceInterfaceInfo) -> Boolean,
): Flow<ScanResult> = flow {
    // The flow is cold, so the device list is loaded on `mainDispatcher` only when a collector
    // starts.
    val devices: List<HidDevice> = withContext(mainDispatcher) { loadDevices() }

    for (device in devices) {
        // The interface set is left empty, so `validate` can only match on vendor and product IDs.
        val info = DeviceInterfaceInfo.Usb(device.vendorId, device.productId, emptySet())
        logger.v { "Found candidate: $info" }
        if (validate(info)) {
            emit(ScanResult.Partial(DesktopUsbHidOperator(device), info))
        }
    }
}
