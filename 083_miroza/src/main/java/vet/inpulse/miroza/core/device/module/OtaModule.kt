package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import okio.Path
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.firmware.OtaStatus

/**
 * Streams a firmware image to the device, reporting progress as [OtaStatus] values.
 */
interface OtaModule : DeviceModule {
    /**
     * Progress arrives as a Flow, so nothing is flashed until the returned flow is collected.
     */
    fun flashFirmwareOta(
        firmwareFile: Path,
        versionNumber: Int,
        deviceType: DeviceType,
    ): Flow<OtaStatus>
}
