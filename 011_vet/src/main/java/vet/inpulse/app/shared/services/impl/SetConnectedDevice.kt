/*
 * Writes the given device into the shared reference cell, replacing any device it held before.
 */
package vet.inpulse.app.shared.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.miroza.core.device.types.Device

private class SetConnectedDevice(private val connectedDevice: Ref.ObjectRef<Device?>) {
    suspend operator fun invoke(device: Device) {
        connectedDevice.element = device
    }
}
