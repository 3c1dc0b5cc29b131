/*
 * Lists the capno zeroing states as a sealed set: six stateless objects, plus Failure, the only
 * state carrying data, a CapnoZeroingError.
 */
package vet.inpulse.app.acquisition.monitor.data

sealed interface CapnoZeroingState {
    data object Ready : CapnoZeroingState
    data object WarmingUp : CapnoZeroingState
    data object BreathsDetected : CapnoZeroingState
    data object ConfirmForceCapnoZeroing : CapnoZeroingState
    data object InProgress : CapnoZeroingState
    data object Success : CapnoZeroingState
    data class Failure(val error: CapnoZeroingError) : CapnoZeroingState
}
