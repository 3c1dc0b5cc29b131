package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.friendlyName
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.macAndInterface

/**
 * Turns each scan result into one picker item per MAC address, keeping the order shown on screen
 * stable across emissions.
 */
internal class DevicePickerViewModelCollector<T>(val viewModel: DevicePickerViewModel): FlowCollector<List<DeviceAndTime>> {
    override suspend fun emit(devices: List<DeviceAndTime>) {
        // Group devices by MAC address
        val groups = devices.groupBy { it.device.deviceInfo.macAddress }

        // Sorting against the last emitted items keeps known devices in place; new MACs go after
        // them in MAC order.
        emitSortDevices(groups, viewModel).map { (mac, group) ->
            val deviceAndTime = group.first()
            // Collect all possible interfaces of the MAC address
            val interfaces = group.map { it.device.`interface` }.toSet()
            // get last firmware available in cloud if possible
            val lastFirmwareAvailable = try {
                // One cloud lookup per device type; any failure is logged and leaves the latest
                // version null, so one failure never drops the item.
                viewModel.firmwareGetter.getLatestFirmwareInfo(deviceAndTime.device.deviceInfo.deviceType.deviceTypeByte).version
            } catch (e: Exception) {
                viewModel.logger.w(e) { "Failed to get last available firmware version from ${deviceAndTime.device}" }
                null
            }
            // Only the Normal battery variant is shown; any other variant gives no battery data.
            val battery = deviceAndTime.device.stateSnapshot?.batteryInfo as? BatteryInfo.Normal
            DevicePickerItem(
                friendlyName = deviceAndTime.device.deviceInfo.friendlyName
                    ?: deviceAndTime.device.deviceInfo.deviceType.friendlyName(),
                deviceType = deviceAndTime.device.deviceInfo.deviceType,
                firmwareVersion = deviceAndTime.device.deviceInfo.firmwareVersion,
                serialNumber = deviceAndTime.device.deviceInfo.serialNumber,
                mac = mac,
                battery = if (deviceAndTime.device is BatteryModule) battery?.let {
                    // A null charging flag counts as not charging here, while the isCharging field
                    // below keeps the null.
                    BatteryInfoModel(
                        charge = it.charge,
                        isCharging = it.isCharging == true,
                        durationInMinutes = it.durationInMinutes,
                        tempKelvinTimes10 = it.tempKelvinTimes10
                    )
                } else null,
                isCharging = if (deviceAndTime.device is BatteryModule) battery?.isCharging else null,
                availableInterfaces = interfaces,
                lastFirmwareAvailable = lastFirmwareAvailable
            )
        }.also { items ->
            viewModel._deviceItems.update { items }
        }

        // If the selection no longer matches any MAC and interface pair, the first device becomes
        // selected; an empty list clears it to null.
        if (viewModel.selectedItem.value !in devices.map { it.device.macAndInterface() }) {
            viewModel._selectedItem.update { devices.map { it.device.macAndInterface() }.firstOrNull() }
        }
    }

    /** Sort devices by order defined by previous emitted list. If order is not defined, sort by mac */
    private fun emitSortDevices(groups: Map<String, List<DeviceAndTime>>, viewModel: DevicePickerViewModel): Map<String, List<DeviceAndTime>> {
        // Order list based on previous emitted list (mac addresses)
        val order = viewModel.deviceItems.value.map { it.mac }
        // Items missing from the previous list sort after those present; ties between two new MACs
        // use string order.
        return groups.entries.sortedWith { (mac1, _), (mac2, _) ->
            when {
                // Only the first in the list, it goes first
                mac1 in order && mac2 !in order -> -1
                // One in the list, other not
                mac1 !in order && mac2 in order -> 1
                // Both in the list, sort by order
                mac1 in order && mac2 in order -> order.indexOf(mac1).compareTo(order.indexOf(mac2))
                // None in the list, sort by mac address
                else -> mac1.compareTo(mac2)
            }
        }.associate { it.toPair() }
    }
}
