/*
 * Outcome of validation: a failed check, extracted build info, or an exception raised while
 * reading.
 */
package vet.inpulse.miroza.core.device.firmware

sealed class FirmwareValidationResult {
    data class Failed(val reason: FirmwareValidationFailedReason) : FirmwareValidationResult()
    data class Success(val info: FirmwareInfo) : FirmwareValidationResult()
    data class Error(val error: Throwable) : FirmwareValidationResult()
}
