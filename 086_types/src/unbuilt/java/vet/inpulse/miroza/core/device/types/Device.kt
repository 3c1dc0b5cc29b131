/*
 * Rebuilds a device so it talks through a Bluetooth operator, and maps each device type to whether
 * it has Bluetooth and which IO interfaces it supports. toBluetoothDeviceOrNull checks the
 * operator's interface, then the type table through hasBluetooth, then copies the current threaded
 * engine's settings onto a new engine bound to the given operator. Both when tables list every
 * DeviceType value with no else branch, so a new type must be added to each.
 */
package vet.inpulse.miroza.core.device.types

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.DeviceLocatorUtils
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

/**
 * Returns null at the first failing check: the operator is not Bluetooth, the type lacks
 * Bluetooth, or the engine is not a ThreadedCommunicationEngine.
 */
fun Device.toBluetoothDeviceOrNull(op: IOOperator): Device? {
    if (!op.`interface`.isBluetooth) return null
    if (!hasBluetooth()) return null
    val currentEngine = engine as? ThreadedCommunicationEngine ?: return null
    // Only the operator changes; protocol, codec spec and log configuration are carried over from
    // the current engine.
    val newEngine = ThreadedCommunicationEngine(
        currentEngine.protocol,
        op,
        currentEngine.codecSpec,
        currentEngine.logConfiguration
    )

    // The Bluetooth address is built from the MAC address stored in the device info.
    val newDeviceInterfaceInfo = DeviceInterfaceInfo.Bluetooth(
        address = RemoteAddress(this.deviceInfo.macAddress),
        friendlyName = this.deviceInfo.friendlyName
    )

    // The result keeps the same device info and state snapshot, paired with the new engine and
    // interface info.
    return DeviceLocatorUtils.buildDevice(this.deviceInfo, this.stateSnapshot, newEngine, newDeviceInterfaceInfo)
}

fun Device.hasBluetooth(): Boolean = this.deviceInfo.deviceType.hasBluetooth()

fun DeviceType.hasBluetooth(): Boolean {
    return when (this) {
        DeviceType.INCARDIO,
        DeviceType.INCARDIO_V3,
        DeviceType.INMONITOR_20,
        DeviceType.INMONITOR_BASIC,
        DeviceType.BPSCAN,
        DeviceType.BPSCAN_V2,
        DeviceType.HOLTER_V1 -> true

        DeviceType.BLUETOOTH_DONGLE,
        DeviceType.UNKNOWN,
        DeviceType.AGILE,
        DeviceType.AGILE_V2,
        DeviceType.INCARDIO_CS,
        DeviceType.BPSCAN_S_V1,
        DeviceType.AFTSCAN -> false
    }
}


fun DeviceType.supportedInterfaces(): Set<IOOperator.Interface> {
    return when (this) {
        // SOCKET_TCP appears only for INCARDIO_V3, INMONITOR_20 and BPSCAN_V2, and USB_SERIAL only
        // for INCARDIO.
        DeviceType.INCARDIO -> setOf(
            IOOperator.Interface.BLUETOOTH_NATIVE,
            IOOperator.Interface.BLUETOOTH_DONGLE,
            IOOperator.Interface.USB_HID,
            IOOperator.Interface.USB_SERIAL
        )

        DeviceType.INCARDIO_V3,
        DeviceType.INMONITOR_20,
        DeviceType.BPSCAN_V2 ->
            setOf(
                IOOperator.Interface.BLUETOOTH_NATIVE,
                IOOperator.Interface.BLUETOOTH_DONGLE,
                IOOperator.Interface.SOCKET_TCP,
                IOOperator.Interface.USB_HID
            )

        DeviceType.INMONITOR_BASIC,
        DeviceType.BPSCAN,
        DeviceType.HOLTER_V1
        -> setOf(
            IOOperator.Interface.BLUETOOTH_NATIVE,
            IOOperator.Interface.BLUETOOTH_DONGLE,
            IOOperator.Interface.USB_HID
        )

        // Types without any supported interface get an empty set rather than null.
        DeviceType.BLUETOOTH_DONGLE,
        DeviceType.UNKNOWN,
        DeviceType.AFTSCAN
        -> setOf()

        DeviceType.AGILE,
        DeviceType.AGILE_V2,
        DeviceType.INCARDIO_CS,
        DeviceType.BPSCAN_S_V1
        -> setOf(
            IOOperator.Interface.USB_HID
        )
    }
}
