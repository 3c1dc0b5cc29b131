package vet.inpulse.miroza.core.device.types

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.DeviceLocatorUtils
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

/*
Rebuilds this device on a new engine using the given Bluetooth operator, or returns null if that isn't possible.
 */
fun Device.toBluetoothDeviceOrNull(op: IOOperator): Device? {
    // Each check returns null rather than throwing, so callers can fall back when the operator,
    // device type or engine doesn't fit.
    if (!op.`interface`.isBluetooth) return null
    if (!hasBluetooth()) return null
    val currentEngine = engine as? ThreadedCommunicationEngine ?: return null
    // The protocol, codec and log settings carry over from the current engine; only the operator
    // changes.
    val newEngine = ThreadedCommunicationEngine(currentEngine.protocol, op, currentEngine.codecSpec, currentEngine.logConfiguration)
    val newDeviceInterfaceInfo = DeviceInterfaceInfo.Bluetooth(RemoteAddress(deviceInfo.macAddress), deviceInfo.friendlyName)
    return DeviceLocatorUtils.buildDevice(deviceInfo, stateSnapshot, newEngine, newDeviceInterfaceInfo)
}

/**
 * Agile, AgileV2 and InCardioCs report no Bluetooth; every other type is assumed to have it.
 */
fun Device.hasBluetooth(): Boolean {
    return when (this) {
        is Agile -> false
        is AgileV2 -> false
        is InCardioCs -> false
        else -> true
    }
}
