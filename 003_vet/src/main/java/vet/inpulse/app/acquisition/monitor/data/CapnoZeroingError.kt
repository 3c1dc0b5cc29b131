/*
 * Sealed set of three zeroing failure reasons, so an exhaustive when needs no else branch.
 */
package vet.inpulse.app.acquisition.monitor.data

sealed interface CapnoZeroingError {
    data object WarmingUp : CapnoZeroingError
    data object BreathDetected : CapnoZeroingError
    data object RequestFailed : CapnoZeroingError
}
