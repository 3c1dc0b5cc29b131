/*
 * Checks a firmware image against a device type and extracts its app build fields.
 * validateEsp32Firmware reads the header once, in order, at fixed offsets. It stops at the first
 * mismatch: the magic byte, then the chip id via isForDeviceSoc, then the segment word. Any
 * exception is reported as Error.
 */
package vet.inpulse.miroza.core.device.firmware

import okio.Source
import okio.buffer
import vet.inpulse.miroza.core.device.DeviceType

fun validateEsp32Firmware(firmware: Source, deviceType: DeviceType): FirmwareValidationResult {
    return try {
        // use closes the buffer on every path, including the early returns, and input too short
        // for these offsets throws and ends as Error.
        firmware.buffer().use { firmwareBuffer ->
            val magicNumber = firmwareBuffer.readByte()
            if (magicNumber != (-23).toByte()) {
                // Is not a valid ESP32 firmware image
                return FirmwareValidationResult.Failed(FirmwareValidationFailedReason.InvalidMagicNumber)
            }

            firmwareBuffer.skip(11) // header fields before the chip id
            // The chip id is the little-endian short at bytes 12-13, after 1 magic byte and 11
            // skipped bytes.
            val deviceSocId = firmwareBuffer.readShortLe()
            val isSocIdMatchingWithDevice = isForDeviceSoc(deviceType, deviceSocId)
            if (!isSocIdMatchingWithDevice) {
                // Firmware is not for device with this soc type
                return FirmwareValidationResult.Failed(FirmwareValidationFailedReason.IsNotForDeviceType)
            }

            // Verify segment headers
            firmwareBuffer.skip(10)
            firmwareBuffer.skip(8)
            // After skipping 18 more bytes, this reads bytes 32-39 as one little-endian long, so
            // its upper four bytes must be zero to match.
            val buildMagicSegmentWord = firmwareBuffer.readLongLe()
            if (buildMagicSegmentWord == 0xABCD5432L) {
                firmwareBuffer.skip(8)

                // Read build fields
                val appVersion = firmwareBuffer.readUtf8(32).trim { it.isISOControl() }
                val projectName = firmwareBuffer.readUtf8(32).trim { it.isISOControl() }
                val compileTime = firmwareBuffer.readUtf8(16).trim { it.isISOControl() }
                val compileDate = firmwareBuffer.readUtf8(16).trim { it.isISOControl() }
                val sdkVersion = firmwareBuffer.readUtf8(32).trim { it.isISOControl() }

                FirmwareValidationResult.Success(FirmwareInfo(
                    appVersion,
                    projectName,
                    compileTime,
                    compileDate,
                    sdkVersion,
                ))
            } else {
                // This firmware does not contain app build info
                FirmwareValidationResult.Failed(FirmwareValidationFailedReason.InvalidSegmentMagicNumber)
            }
        }
    } catch (error: Exception) {
        FirmwareValidationResult.Error(error)
    }
}

private fun isForDeviceSoc(deviceType: DeviceType, soc: Short): Boolean {
    return when (deviceType) {
        DeviceType.INCARDIO_V3,
        DeviceType.INMONITOR_20,
        DeviceType.BPSCAN_V2 -> soc.toInt() == 0
        // Unlisted device types never match, so they fail as IsNotForDeviceType.
        DeviceType.AGILE_V2 -> soc.toInt() == 9
        else -> false
    }
}
