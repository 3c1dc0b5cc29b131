package vet.inpulse.core.acquisition.modules.implementations

import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

import vet.inpulse.core.acquisition.DoubleBufferList
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.configureOnlineNibpFilter
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.models.utils.UtilityFrequency

import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.module.ButtonHandlerModule
import vet.inpulse.miroza.core.device.module.NibpModule
import kotlinx.coroutines.flow.onEach
import vet.inpulse.shared.models.NibpProcedureRequest
import vet.inpulse.shared.utils.isSuccessAndTrue
import vet.inpulse.sigproc.filters.CombinedFilter

class NibpAcquisitionControllerModuleImpl(
    private val scope: CoroutineScope,
    internal val device: NibpModule,
    private val buttonHandler: ButtonHandlerModule?,
    internal val nibpCalculator: NibpCalculator,
    species: KnownSpecies,
    internal val calculatorDispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val clock: Clock = Clock.System
) : NibpAcquisitionControllerModule {

    private val logger = acquisitionLogModule.getLogger(NibpAcquisitionControllerModuleImpl::class.simpleName ?: "")

    override val sampleFrequency = 600
    private var utilityFrequency: UtilityFrequency = UtilityFrequency.UNKNOWN
    internal val utilityFrequencyConfigRequired = atomic(false)

    override var species = MutableStateFlow(species)

    /**
     * User is supposed to choose.
     */
    override val cuffSize = MutableStateFlow<NibpCuffSize?>(null)

    internal val onlineNibpFilters: MutableList<CombinedFilter> = ArrayList(1)

    /**
     * Large extra buffer so bursts of online samples do not suspend emitters when collectors are
     * slow.
     */
    override val nibpOnlineOscilometryStream = MutableSharedFlow<NibpOnlineOscilometrySample>(extraBufferCapacity = 3000)

    override val nibpOnlineStateStream = MutableStateFlow(NibpState.IDLE)

    override val nibpResultStream = MutableSharedFlow<NibpCalculatorOutput>()

    override val lostSamples = device.nibpLostSamples

    /**
     * Holds at most one pending signal; a newer cancellation replaces an unread one instead of
     * suspending the emitter.
     */
    override val onProcedureCancelled = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, BufferOverflow.DROP_OLDEST)

    internal val lastNibpRequest = MutableStateFlow<NibpProcedureRequest?>(null)

    init {
        reconfigureFilter()

        // Buffers each procedure's samples, runs the calculator when the device finishes and
        // emits the online-filtered oscillometry stream.
        scope.launch {
            val nibpBuffer = DoubleBufferList<Float>(
                listSize = sampleFrequency * 120 // 2 minutes
            )
            device.nibpStream().collect(NibpSampleCollector(this@NibpAcquisitionControllerModuleImpl, nibpBuffer, this))
        }

        // The coarse state follows the status of every device sample.
        scope.launch {
            NibpStateMappingFlow(device.nibpStream()).collect(NibpStateCollector(this@NibpAcquisitionControllerModuleImpl))
        }

        // Listen to cancellation events from device
        scope.launch {
            device.nibpCancellationEventsFromDevice().collect(ProcedureCancelledCollector(this@NibpAcquisitionControllerModuleImpl))
        }

        // A cancelled procedure returns the state to IDLE and clears the last request.
        scope.launch {
            IdleStateFlow(onProcedureCancelled.onEach { lastNibpRequest.value = null })
                .collect(NibpStateCollector(this@NibpAcquisitionControllerModuleImpl))
        }

        // Listen to button events from device
        if (buttonHandler != null) {
            scope.launch {
                buttonHandler.buttonEvents().collect(ButtonPressCollector(this@NibpAcquisitionControllerModuleImpl))
            }
        }
    }

    /**
     * The flag records that the filter should be rebuilt for the new mains frequency; rebuilding
     * itself happens through reconfigureFilter.
     */
    override fun changeUtilityFrequency(newFrequency: UtilityFrequency) {
        utilityFrequency = newFrequency
        utilityFrequencyConfigRequired.value = true
    }

    override fun changeSpecies(newSpecies: KnownSpecies) {
        species.update { newSpecies }
    }

    override fun changeCuffSize(newCuffSize: NibpCuffSize?) {
        cuffSize.update { newCuffSize }
    }

    override suspend fun requestNibpProcedure(): Result<Boolean> {
        // Request parameters are derived from the current species value at the moment of the call.
        val parameters = getNibpProcedureRequestParameters(species.value)

        val o = requestNibpProcedure(parameters)
        if (o.isFailure) return o

        // The state and the stored request are updated only when the device accepted the request;
        // on failure the previous request is kept.
        nibpOnlineStateStream.emit(NibpState.IDLE)

        lastNibpRequest.update { parameters }

        return o
    }

    /**
     * First, we verify that the device is calibrating, or start calibrating.
     *
     * Then, the calibration pressure is set 20 above the target, we wait up to 5 seconds for that pressure
     * to be reached, and finally the real target (increased by 3%) is set.
     *
     * Setting the final pressure is retried up to 3 times.
     */
    override suspend fun requestNibpProcedureForDeltaPP(pressure: Int): Result<Unit> {
        // Any failed require or the final error is captured and returned as a failed Result
        // instead of being thrown.
        return runCatching {
            logger.d { "Starting NIBP calibration for delta PP: $pressure" }

            if (nibpOnlineStateStream.value != NibpState.CALIBRATING) {
                logger.d { "Device is not calibrating yet. Calling device.startNibpCalibration()" }
                require(device.startNibpCalibration().isSuccessAndTrue()) { "Failed to start nibp calibration." }
            }

            // Example: a target of 100 first sets 120, then waits and sets the final value.
            val pressureWithOvershoot = pressure + 20
            logger.d { "Setting calibration pressure with overshoot: $pressureWithOvershoot" }

            // First, we send the pressure 20 above the target
            require(device.setNibpCalibrationPressure(pressureWithOvershoot.toShort()).isSuccessAndTrue()) {
                "Failed to set nibp calibration pressure: $pressure"
            }

            // Then, we wait up to 5 seconds for the pressure to be reached
            logger.d {
                "Calibration pressure was set to: $pressureWithOvershoot.  Waiting for pressure to reach this value."
            }

            // The wait ends once the online stream reports the target pressure itself, not the
            // overshoot; on the 5 s timeout the steps continue anyway.
            withTimeoutOrNull(5.toDuration(DurationUnit.SECONDS)) {
                nibpOnlineOscilometryStream.firstOrNull { it.bloodPressure >= pressure }
            }

            logger.d {
                "Pressure reached $pressureWithOvershoot.  Setting final calibration pressure."
            }

            // Fixed 2 s settling time before the final pressure is sent.
            delay(2000)

            // Final target is the requested pressure increased by 3%
            val finalPressure = (pressure.toFloat() * 1.03f).roundToInt().toShort()
            logger.d {"Setting the final pressure as $finalPressure." }

            // Up to three attempts, 1 s apart; the first success returns Unit from runCatching.
            repeat(3) {
                if (device.setNibpCalibrationPressure(finalPressure).isSuccessAndTrue()) {
                    logger.d { "FINISHED" }
                    return@runCatching
                }

                delay(1000)
            }

            error("Failed to set nibp calibration pressure: $pressure")
        }
    }

    override suspend fun requestNibpProcedure(nibpProcedureRequest: NibpProcedureRequest): Result<Boolean> {
        return device.requestNibpProcedure(nibpProcedureRequest)
    }

    override suspend fun cancelNibpProcedure() {
        device.cancelNibpProcedure().onSuccess {
            // The cancellation signal is emitted only after the device accepted the cancel; the
            // cancellation listener then maps it to IDLE.
            delay(100) // Short delay before signalling the cancellation
            onProcedureCancelled.emit(Unit)
        }.onFailure { ex ->
            logger.w { "Failed to cancel nibp procedure: ${ex.message}" }
        }
    }

    internal fun reconfigureFilter() {
        // The list always holds exactly one filter after this call, built from the current sample
        // and mains frequencies.
        onlineNibpFilters.clear()
        onlineNibpFilters.add(configureOnlineNibpFilter(sampleFrequency, utilityFrequency))
    }

}
