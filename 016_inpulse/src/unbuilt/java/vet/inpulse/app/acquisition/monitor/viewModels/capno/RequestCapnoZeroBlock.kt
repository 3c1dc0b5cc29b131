/*
 * Asks the capnography module to start zeroing and turns the outcome into the view model's zeroing
 * state. When forced, it first resets the no-breaths-detected flag, and a failed reset stops
 * before any zero request is sent.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.capno

import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingError
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus

suspend fun requestCapnoZeroBlock(force: Boolean, model: DeviceCapnoZeroingViewModel) {
    if (force) {
        // A failed result and a false return both set RequestFailed and return early, so
        // requestZero never runs after a bad reset.
        val isResetSuccessful =
            model.module.resetNoBreathsDetectedFlag()
                .getOrElse { error ->
                    model.logger.w(error) { "Failed to reset no breaths detected flag during force zeroing." }
                    model.viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.RequestFailed) }
                    return
                }
        if (!isResetSuccessful) {
            model.logger.w { "Reset no breaths detected flag returned false during force zeroing." }
            model.viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.RequestFailed) }
            return
        }
    }

    val zeroStatus = model.module.requestZero()

    zeroStatus.onSuccess { status ->
        model.logger.d { "Zero request successful with status: $status" }
        when (status) {
            ZeroStatus.NotReady -> model.viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.WarmingUp) }
            // ZeroStarted writes no state, so the state the caller set before this call stays as
            // it is.
            ZeroStatus.ZeroStarted -> Unit
            ZeroStatus.BreathsDetected -> model.viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.BreathDetected) }
            // A zero already running on the device counts as progress, not as a failure.
            ZeroStatus.AlreadyStarted -> {
                model.logger.d { "Zero already started on device, updating state to InProgress." }
                model.viewModelState.update { CapnoZeroingState.InProgress }
            }
        }
    }

    // A failed request maps to RequestFailed, the same error a failed reset gives.
    zeroStatus.onFailure { error ->
        model.logger.e(error) { "Failed to request zero. ERROR: ${error.message}" }
        model.viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.RequestFailed) }
    }
}
