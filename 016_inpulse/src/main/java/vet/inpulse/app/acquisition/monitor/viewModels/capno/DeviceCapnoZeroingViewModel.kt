package vet.inpulse.app.acquisition.monitor.viewModels.capno

import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent

import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingError
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus
import vet.inpulse.shared.log.LoggerInterface

class DeviceCapnoZeroingViewModel(
    private val module: CapnoAcquisitionControllerModule,
) : CapnoZeroingViewModel, KoinComponent {
    /**
     * previous is null for the first non-null value seen.
     */
    private data class LastValues<T>(
        val current: T,
        val previous: T?
    )

    private val logger: LoggerInterface = appAcquisitionLogModule
        .getLogger(this::class)

    override val viewModelState = MutableStateFlow<CapnoZeroingState>(
        value = CapnoZeroingState.Ready,
    )

    override val capnoConnectionState: StateFlow<CapnoConnectionState> =
        module.capnoConnectionState

    init {
        screenModelScope.launch {
            module.state.bufferLastTwo().collect { state ->
                logger.d { "current Capno state: ${state.current}, previous: ${state.previous}" }
                val capnoState = state.current
                // Whether the previous state was zeroing
                val stateChanged = state.previous?.isZeroing == true
                // Branch order sets priority: zeroing wins over breaths, breaths over warm-up, and
                // the just-finished check comes last.
                when {
                    // If the state is zeroing, update the view model state to reflect that
                    capnoState.isZeroing -> {
                        logger.d { "Capno is zeroing, updating state to InProgress." }
                        viewModelState.update { CapnoZeroingState.InProgress }
                    }
                    // If breaths are detected, update the view model state to reflect that
                    capnoState.breathsDetected == true -> {
                        logger.d { "Capno detected breaths, updating state to BreathsDetected." }
                        viewModelState.update { CapnoZeroingState.BreathsDetected }
                    }
                    // If the Capno is warming up, update the view model state to reflect that
                    capnoState.isWarmingUp -> {
                        logger.d { "Capno is warming up, updating state to WarmingUp." }
                        viewModelState.update { CapnoZeroingState.WarmingUp }
                    }
                    // If the zeroing state has changed (i.e. it just finished), update the view model state to reflect that
                    stateChanged && !capnoState.isZeroing -> {
                        // Only switch to Success if the state is still InProgress,
                        // otherwise it was reset by the user in the meantime
                        if (viewModelState.value is CapnoZeroingState.InProgress) {
                            logger.d { "Capno zeroing completed, updating state to Success." }
                            viewModelState.update { CapnoZeroingState.Success }
                        } else {
                            logger.d { "Capno zeroing completed but state was reset by user, ignoring." }
                        }
                    }
                    else -> viewModelState.update { CapnoZeroingState.Ready }
                }
            }
        }
    }

    override fun requestCapnoZero(force: Boolean) {
        // Get the last state of the Capno
        val state = module.state.value ?: return
        // Check the state of the Capno
        when {
            state.isZeroing -> {
                // If the Capno is already zeroing, ignore the request
                logger.d { "Zeroing already in progress, ignoring request." }
                return
            }
            state.isWarmingUp -> {
                // If the Capno is warming up, set the state to Failure with WarmingUp error
                viewModelState.update {
                    CapnoZeroingState.Failure(CapnoZeroingError.WarmingUp)
                }
                return
            }
            // With force set, detected breaths do not block the request, which is what
            // confirmForceCapnoZeroing leads to.
            state.breathsDetected == true && !force -> {
                // If the Capno is available and detected breaths but force is false, set the state to Failure with BreathDetected error
                viewModelState.update {
                    CapnoZeroingState.Failure(CapnoZeroingError.BreathDetected)
                }
                return
            }
        }

        // If the Capno is available and force is true, or if it did not find any breaths, send the request
        screenModelScope.launch {
            sendCapnoZeroRequest(force = force)
        }
    }

    override fun backToStart() {
        logger.d { "Back to start requested, syncing state with module." }
        // Get the last state of the Capno
        val module = module.state.value
        // Determine the new state based on the last state of the Capno
        val newState = when {
            module == null -> CapnoZeroingState.Ready
            module.isZeroing -> CapnoZeroingState.InProgress
            module.breathsDetected == true -> CapnoZeroingState.BreathsDetected
            module.isWarmingUp -> CapnoZeroingState.WarmingUp
            else -> CapnoZeroingState.Ready
        }
        logger.d { "Synced state after back to start: $newState" }
        // Update the view model state with the new state
        viewModelState.update { newState }
    }

    /**
     * Only changes the displayed state; no request is sent until requestCapnoZero is called with
     * force.
     */
    override fun confirmForceCapnoZeroing() {
        viewModelState.update { CapnoZeroingState.ConfirmForceCapnoZeroing }
    }

    /**
     * Sends one zero request to the capno module and maps the reply onto viewModelState. The module
     * has no way to clear its no-breaths-detected flag, so force only skips the breaths check made
     * in requestCapnoZero.
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun sendCapnoZeroRequest(force: Boolean) {
        val zeroStatus = module.requestZero()

        zeroStatus.onSuccess { status ->
            logger.d { "Zero request successful with status: $status" }
            when (status) {
                ZeroStatus.NotReady -> viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.WarmingUp) }
                // Leaves the state unchanged here; whatever state the caller set stays in place.
                ZeroStatus.ZeroStarted -> Unit
                ZeroStatus.BreathsDetected -> viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.BreathDetected) }
                // The device is already zeroing, so this is shown as InProgress rather than as a
                // failure.
                ZeroStatus.AlreadyStarted -> {
                    logger.d { "Zero already started on device, updating state to InProgress." }
                    viewModelState.update { CapnoZeroingState.InProgress }
                }
            }
        }

        // A transport or request error is reported as RequestFailed.
        zeroStatus.onFailure { error ->
            logger.e(error) { "Failed to request zero. ERROR: ${error.message}" }
            viewModelState.update { CapnoZeroingState.Failure(CapnoZeroingError.RequestFailed) }
        }
    }

    // Pairs each non-null value with the non-null value emitted before it
    private fun <T> Flow<T?>.bufferLastTwo(): Flow<LastValues<T>> = flow {
        var last: T? = null
        collect { value ->
            logger.d { "Collecting value (from module): $value" }
            // Null emissions are dropped and do not reset last, so previous always refers to the
            // last non-null state, even across a null gap.
            if (value == null) return@collect
            emit(
                LastValues(
                    current = value,
                    previous = last,
                )
            )
            // Set only after emit, so the emitted pair holds the earlier value; with states A,
            // null, B the pairs are (A, null) then (B, A).
            last = value
        }
    }
}
