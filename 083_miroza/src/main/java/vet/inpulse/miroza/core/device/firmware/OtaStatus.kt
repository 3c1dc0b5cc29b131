/*
 * Progress states of an over-the-air firmware update, from a verified image through byte counts to
 * success or error.
 */
package vet.inpulse.miroza.core.device.firmware

sealed class OtaStatus {
    data class OtaImageVerified(val firmwareInfo: FirmwareInfo) : OtaStatus()

    data object OtaStarted : OtaStatus()

    data class OtaUpdate(val written: Int, val totalSize: Int) : OtaStatus()

    data object OtaSuccess : OtaStatus()

    data class OtaError(val error: Throwable) : OtaStatus()
}
