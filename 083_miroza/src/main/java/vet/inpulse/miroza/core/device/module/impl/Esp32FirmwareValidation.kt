package vet.inpulse.miroza.core.device.module.impl

import okio.Path
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.firmware.FirmwareValidationResult
import vet.inpulse.miroza.core.device.firmware.validateEsp32Firmware

/**
 * Validates ESP32 firmware during OTA update.
 *
 * Opens the firmware file from the module's file system and checks it
 * against the given device type.
 */
internal class Esp32FirmwareValidation(
    private val module: OtaModuleImpl,
    private val firmwareFile: Path,
    private val deviceType: DeviceType
) {
    /**
     * The opened source is passed on unclosed and nothing here closes it. A missing or unreadable
     * file fails in the file system call before any validation runs.
     */
    operator fun invoke(): FirmwareValidationResult {
        val source = module.fileSystem.source(firmwareFile)
        return validateEsp32Firmware(
            source,
            deviceType
        )
    }
}
