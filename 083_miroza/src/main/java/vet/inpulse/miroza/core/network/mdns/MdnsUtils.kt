/*
 * Turns the key/value TXT data of an mDNS record into a DeviceInfo, or returns null when a
 * required field is missing or malformed.
 */
package vet.inpulse.miroza.core.network.mdns

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

fun deviceInfoFromTxtData(txtData: Map<String, String>): DeviceInfo? {
    val firmwareVersion = txtData["firmwareVersion"]?.toIntOrNull()
    val mac = txtData["mac"]?.uppercase()
    val protocolVersion = txtData["protocolVersion"]?.toIntOrNull()
    // toByte keeps only the low eight bits, so "300" becomes 44 and "255" becomes -1.
    val hardwareByte = txtData["hardwareByte"]?.toIntOrNull()?.toByte()
    // All four required values must parse, and the uppercased MAC must pass RemoteAddress.isValid;
    // for example, a missing protocolVersion gives null.
    return if (firmwareVersion != null && mac != null && RemoteAddress.isValid(mac) && protocolVersion != null && hardwareByte != null) {
        // For the optional fields, blank strings become null, and a non-numeric batteryLevel also
        // becomes null instead of rejecting the record.
        val serialNumber = txtData["serialNumber"]?.takeIf { it.isNotBlank() }
        val friendlyName = txtData["friendlyName"]?.takeIf { it.isNotBlank() }
        val batteryLevel = txtData["batteryLevel"]?.takeIf { it.isNotBlank() }?.toIntOrNull()
        DeviceInfo(
            macAddress = mac,
            firmwareVersion = firmwareVersion,
            protocolVersion = protocolVersion,
            deviceType = DeviceType.getDeviceTypeFromByte(hardwareByte),
            serialNumber = serialNumber,
            friendlyName = friendlyName,
            batteryLevel = batteryLevel
        )
    } else {
        null
    }
}
