/*
 * Outcome of starting acquisition: a singleton Success, or Failed with an optional cause.
 */
package vet.inpulse.miroza.core.device.data

sealed interface StartAcquisitionResult {
    data object Success : StartAcquisitionResult
    data class Failed(val cause: Throwable? = null) : StartAcquisitionResult
}
