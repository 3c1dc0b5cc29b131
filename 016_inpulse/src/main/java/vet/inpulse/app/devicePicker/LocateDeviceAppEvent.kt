/*
 * Event type for the device-locating bus; DevicePicked carries a chosen device addressed to
 * receiverId.
 */
package vet.inpulse.app.devicePicker

import kotlin.uuid.Uuid
import vet.inpulse.app.shared.utils.AppEvent
import vet.inpulse.miroza.core.device.types.Device

sealed interface LocateDeviceAppEvent : AppEvent {
    data class DevicePicked(
        override val receiverId: Uuid,

        val device: Device,
    ) : LocateDeviceAppEvent
}
