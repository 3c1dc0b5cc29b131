/*
 * Holds what the picker shows for one found device, including the interfaces that reach it and
 * whether newer firmware exists.
 */
package vet.inpulse.app.devicePicker.data

import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

data class DevicePickerItem(
	val friendlyName: String?,
	val deviceType: DeviceType,
	val firmwareVersion: Int,
	val serialNumber: String?,
	val mac: String,
	val battery: BatteryInfoModel?,
	val isCharging: Boolean?,
	val availableInterfaces: Set<IOOperator.Interface>,
	val lastFirmwareAvailable: Int?
) {
	/**
	 * True only when a latest version is known and is higher, e.g. 12 installed and 14 latest; a
	 * null latest gives false.
	 */
	val firmwareUpdateAvailable = lastFirmwareAvailable?.let {
		firmwareVersion < it
	} ?: false

	companion object
}
