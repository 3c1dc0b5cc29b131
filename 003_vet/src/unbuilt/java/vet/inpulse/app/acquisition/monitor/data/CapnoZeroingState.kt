/*
 * Models zeroing progress as singleton stages, with Failure carrying the CapnoZeroingError that
 * says why it failed.
 */
package vet.inpulse.app.acquisition.monitor.data

sealed interface CapnoZeroingState {
    data object Ready : CapnoZeroingState
    data object WarmingUp : CapnoZeroingState
    data object BreathsDetected : CapnoZeroingState
    data object InProgress : CapnoZeroingState
    data object Success : CapnoZeroingState
    data class Failure(val error: CapnoZeroingError) : CapnoZeroingState
}
