/*
 * Describes one located device for the picker and derives whether newer firmware is offered.
 */
package vet.inpulse.app.devicePicker.data

import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

data class LocateDeviceItem(
    val friendlyName: String?,
    val deviceType: DeviceType,
    val firmwareVersion: Int,
    val serialNumber: String?,
    val mac: String,
    val battery: BatteryInfoModel?,
    val isCharging: Boolean?,
    val availableInterfaces: Set<IOOperator.Interface>,
    val lastFirmwareAvailable: Int?,
    val isConfigEnabled: Boolean,
) {

    /**
     * True only when a latest version is known and is higher than the installed one: installed 5
     * with latest 7 gives true, and a null latest gives false.
     */
    val firmwareUpdateAvailable: Boolean = lastFirmwareAvailable?.let { lastFirmwareAvailable ->
        firmwareVersion < lastFirmwareAvailable
    } ?: false

    companion object
}
