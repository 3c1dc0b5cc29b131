/*
 * Narrows a Bluetooth address to the device types it may belong to by testing its vendor part
 * against prefix lists in a fixed order; Espressif patterns come from an injected provider.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

/**
 * Module responsible for providing possible device types,
 * based on device's bluetooth MAC address.
 */
class DeviceBtMacPatternProvider(
    private val espressifBtMacPatternProvider: EspressifBtMacPatternProvider
) {
    fun getPossibleDeviceTypesFromBluetoothMac(remoteAddress: RemoteAddress): Set<DeviceType> {
        // The patterns are read on every call, so the current value is used rather than one
        // captured at construction.
        val espressifMacPatterns = espressifBtMacPatternProvider.espressifBtMacPatterns.value
        return with(remoteAddress.macVendor) {
            // The first matching branch wins, so a prefix in several lists gets only the earlier
            // set; no match yields an empty set.
            when {
                this in espressifMacPatterns -> setOf(
                    DeviceType.INCARDIO_V3, DeviceType.INMONITOR_20, DeviceType.BPSCAN_V2
                )

                this in btMacsFromBT121 -> setOf(DeviceType.INMONITOR_BASIC, DeviceType.BPSCAN)
                this in texasBtMacs -> setOf(DeviceType.INMONITOR_BASIC)
                this in originalBluegigaBtMacs -> setOf(
                    DeviceType.INMONITOR_BASIC, DeviceType.BPSCAN, DeviceType.INCARDIO
                )

                this in siliconLabsWt11BtMacs -> setOf(DeviceType.INCARDIO)
                this in analogBtMacs -> setOf(DeviceType.HOLTER_V1)
                else -> setOf()
            }
        }
    }
}
