/*
 * Bridges a CapnoModule device to the controller interface by turning its flows into hot state
 * held in the given scope. Connection state is shared eagerly and gates the rest: waveform samples
 * are paired with it, a connection collector starts the stream, and a disconnect clears the cached
 * readings. Status flags from the device are merged into one CapnoState. The start, stop and zero
 * commands check the current connection before touching the device.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.Result
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.CapnoState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.device.module.CapnoModule
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus

@OptIn(ExperimentalTime::class)
internal class CapnoAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    private val device: CapnoModule,
    internal val clock: Clock = Clock.System,
) : CapnoAcquisitionControllerModule {
    /**
     * Shared eagerly so the command methods can read value at once; it holds Unknown until the
     * device emits.
     */
    override val capnoConnectionState: StateFlow<CapnoConnectionState> =
        device
            .capnoConnectionState()
            .stateIn(scope, SharingStarted.Eagerly, CapnoConnectionState.Unknown)

    /**
     * With no replay, late subscribers see only new samples, and up to 500 pending samples can
     * queue before emit suspends.
     */
    internal val _co2Waveform = MutableSharedFlow<Float>(
        replay = 0, extraBufferCapacity = 500
    )
    override val co2Waveform: SharedFlow<Float> = _co2Waveform.asSharedFlow()

    internal val _etco2 = MutableStateFlow<Int?>(null)
    override val etcO2: StateFlow<Int?> = _etco2.asStateFlow()

    internal val _insipiredCo2 = MutableStateFlow<Int?>(null)
    override val inspiredCO2: StateFlow<Int?> = _insipiredCo2.asStateFlow()

    internal val _respirationRate = MutableStateFlow<Int?>(null)
    override val respirationRate: StateFlow<Int?> = _respirationRate.asStateFlow()

    val _lastBreathDetected = MutableStateFlow<Instant?>(null)
    override val lastBreathDetected: StateFlow<Instant?> = _lastBreathDetected.asStateFlow()

    /**
     * combine emits only after all four device flows have produced a value, so state stays null
     * until then.
     */
    override val state: StateFlow<CapnoState?> =
        combine(
            device.capnoIsZeroing,
            device.capnoIsWarmingUp,
            device.capnoBreathsDetected,
            device.capnoNoBreathsDetected,
        ) { isZeroing, isWarmingUp, breathsDetected, noBreathsDetected ->
            // A flag the device has not reported yet counts as false.
            combineCapnoState(isZeroing == true, isWarmingUp == true, breathsDetected == true, noBreathsDetected == true)
        }.stateIn(scope, SharingStarted.Eagerly, null)

    override val lostSamples: StateFlow<Int?> = device.capnoLostSamples

    init {
        // Because combine re-emits whenever either side changes, a connection change re-delivers
        // the latest sample paired with the new state.
        scope.launch {
            // Waveform samples are only forwarded while the sensor is connected
            combine(
                capnoConnectionState,
                device.capnoCo2Waveform(),
            ) { connectionState, sample ->
                connectionState to sample
            }.collect(Co2WaveformCollector(this@CapnoAcquisitionControllerModuleImpl))
        }

        scope.launch {
            // Starts the stream each time the sensor connects.
            capnoConnectionState.collect(ConnectionStateCollector(this@CapnoAcquisitionControllerModuleImpl))
        }

        // Collects the device connection flow directly rather than the shared state. On any
        // non-connected value it resets the derived readings so stale numbers are not shown after
        // a drop; lostSamples is not cleared here.
        scope.launch {
            device.capnoConnectionState().collect { connectionState ->
                if (!connectionState.isConnected) {
                    _etco2.value = null
                    _insipiredCo2.value = null
                    _respirationRate.value = null
                    _lastBreathDetected.value = null
                }
            }
        }
    }

    /**
     * Does nothing unless connected, and the sampling pump is re-enabled before acquisition
     * starts.
     */
    override suspend fun startStream() {
        if (!capnoConnectionState.value.isConnected) return
        val setting = SensorSetting.DisableSamplingPump(false)
        device.capnoSetSensorSetting(setting)
        device.capnoStartAcquisition()
    }

    override suspend fun stopStream() {
        if (!capnoConnectionState.value.isConnected) return
        // Mirrors startStream: the pump is disabled, then acquisition stops.
        val setting = SensorSetting.DisableSamplingPump(true)
        device.capnoSetSensorSetting(setting)
        device.capnoStopAcquisition()
    }

    override suspend fun requestZero(): Result<ZeroStatus> {
        // Returns a failure instead of throwing when disconnected, so callers handle both cases
        // through the same Result.
        if (!capnoConnectionState.value.isConnected) return Result.failure(IllegalStateException("Capno is not connected"))
        return device.capnoRequestZero()
    }
}
