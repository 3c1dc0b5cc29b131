/*
 * Stores the device in a shared object reference, so code holding that reference sees it as the
 * connected device.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.miroza.core.device.types.Device

fun DeviceLocatorServiceImpl.recordConnectedDevice(
    connectedDevice: Ref.ObjectRef<Device>,
    device: Device
) {
    connectedDevice.element = device
}
