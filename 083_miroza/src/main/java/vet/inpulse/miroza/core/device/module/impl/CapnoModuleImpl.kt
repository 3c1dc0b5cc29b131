/*
 * Drives a capnography sensor through a message interactor and exposes its waveform, connection
 * state, CO2 unit and status flags as flows. Each command method wraps one request in a CapnoData
 * message, waits for the first incoming CapnoData holding the matching reply type, and returns it
 * inside a Result. initialize starts background coroutines that turn incoming engine messages into
 * CO2Waveform frames on a shared flow. It also polls the sensor for its connection state, derives
 * status flags from the frames and counts skipped sample counters. The status flows are plain
 * MutableStateFlows written both by those coroutines and by the command methods.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.device.module.CapnoModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.capno.AvailableCapabilities
import vet.inpulse.miroza.core.protocol.capno.BalanceGas
import vet.inpulse.miroza.core.protocol.capno.CO2Unit
import vet.inpulse.miroza.core.protocol.capno.CalibrationStatus
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.CapnostatZero
import vet.inpulse.miroza.core.protocol.capno.GetAvailableCapabilities
import vet.inpulse.miroza.core.protocol.capno.GetSensorSettings
import vet.inpulse.miroza.core.protocol.capno.GetSoftwareRevision
import vet.inpulse.miroza.core.protocol.capno.ResetNoBreathsDetected
import vet.inpulse.miroza.core.protocol.capno.RevisionFormat
import vet.inpulse.miroza.core.protocol.capno.SensorCapabilityFlags
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.capno.SoftwareRevision
import vet.inpulse.miroza.core.protocol.capno.StartCO2DataMode
import vet.inpulse.miroza.core.protocol.capno.StartCapnostatZero
import vet.inpulse.miroza.core.protocol.capno.StopContinuousMode
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.shared.log.LoggerInterface
import kotlin.reflect.KClass
import kotlin.reflect.cast
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import vet.inpulse.miroza.core.protocol.capno.CO2Status

/**
 * Implements CapnoModule on top of one Interactor; nothing streams until initialize has been
 * called with a live scope.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class CapnoModuleImpl(
    private val interactor: Interactor
) : CapnoModule {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * No replay, so a collector sees only frames emitted after it subscribes; with subscribers
     * present, up to 1024 frames can wait for a slow collector before emit suspends the converter
     * coroutine.
     */
    internal val _capnoDataStream = MutableSharedFlow<CO2Waveform>(
        replay = 0, extraBufferCapacity = 1024
    )

    /**
     * Starts as Unknown until the polling loop sees a capability reply; because it is a StateFlow,
     * setting the same state again does not re-notify collectors.
     */
    private val capnoStateStream = MutableStateFlow(CapnoConnectionState.Unknown)

    /**
     * Stays null until a poll succeeds with both a stream type and a unit, and keeps the last unit
     * after a disconnect.
     */
    private val capnoUnit = MutableStateFlow<CO2Unit?>(null)


    /**
     * Running total of skipped frame counters since initialize; it is only ever increased.
     */
    override val capnoLostSamples: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Set true by capnoStartAcquisition and false by capnoStopAcquisition or by the supervisor
     * once no frame has arrived for over a second.
     */
    override val capnoIsStreaming: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val capnoIsWarmingUp: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val capnoIsZeroing: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * This flag and the no-breaths flag mirror the reverse-named fields of the latest CO2Status
     * frame, and the supervisor clears both when it marks the sensor NotConnected.
     */
    override val capnoBreathsDetected: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override val capnoNoBreathsDetected: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override fun capnoConnectionState(): Flow<CapnoConnectionState> {
        return this.capnoStateStream
    }

    override fun capnoCo2Waveform(): Flow<CO2Waveform> {
        return _capnoDataStream
    }

    override fun co2Unit(): Flow<CO2Unit?> {
        return this.capnoUnit
    }

    /**
     * Any failure, including a missing reply or a cast error, is caught and returned as a failure
     * rather than thrown.
     */
    override suspend fun capnoGetAvailableCapabilities(): Result<AvailableCapabilities> {
        return try {
            val msg = CapnoData(listOf(GetAvailableCapabilities))
            val response =
                interactor.sendAndWaitForResponse(msg, { incoming ->
                    (incoming as? CapnoData)?.data?.any { it is AvailableCapabilities } == true
                }).getOrThrow()
            val message = response.message as CapnoData
            val caps = message.data.first { it is AvailableCapabilities } as AvailableCapabilities

            Result.success(caps)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same request-and-match pattern as the capability query; the reply is chosen by type only, so
     * the requested revisionFormat is not checked against it.
     */
    override suspend fun capnoGetSoftwareRevision(revisionFormat: RevisionFormat): Result<SoftwareRevision> {
        return try {
            val msg = CapnoData(listOf(GetSoftwareRevision(revisionFormat)))
            val response =
                interactor.sendAndWaitForResponse(msg, { incoming ->
                    (incoming as? CapnoData)?.data?.any { it is SoftwareRevision } == true
                }).getOrThrow()
            val message = response.message as CapnoData
            val caps = message.data.first { it is SoftwareRevision } as SoftwareRevision

            Result.success(caps)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Expects a query setting such as GetBarometricPressure and returns the value setting the
     * sensor answers with, for example BarometricPressure.
     */
    override suspend fun capnoGetSensorSetting(setting: SensorSetting): Result<SensorSetting> {
        return try {
            // A setting absent from the companion map raises IllegalArgumentException here, which
            // the catch below turns into a failed Result without sending anything.
            val expectedClassResponse =
                getSensorSettingResponseToClass[setting]
                    ?: throw IllegalArgumentException("setting $setting has no expected response class!")
            val msg = CapnoData(listOf(GetSensorSettings(setting)))
            val response =
                interactor.sendAndWaitForResponse(
                    msg,
                    { incoming ->
                        (incoming as? CapnoData)?.data?.any {
                            // Replies come back wrapped in GetSensorSettings, so the match looks
                            // inside .settings for the expected value class rather than at the
                            // outer type.
                            it is GetSensorSettings && expectedClassResponse.isInstance(it.settings)
                        } == true
                    }
                ).getOrThrow()
            val message = response.message as CapnoData
            val caps = message.data.first {
                it is GetSensorSettings && expectedClassResponse.isInstance(
                    it.settings
                )
            } as GetSensorSettings

            // cast cannot fail at this point, because the same isInstance test picked the element.
            Result.success(expectedClassResponse.cast(caps.settings))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the given value setting wrapped in GetSensorSettings and waits for a reply holding a
     * setting of the same runtime class, which it returns as the confirmed value.
     */
    override suspend fun capnoSetSensorSetting(setting: SensorSetting): Result<SensorSetting> {
        return try {
            // Checks with isInstance against the companion set; a setting outside it becomes a
            // failed Result before any message is sent.
            val isInvalidSetting = validSetSettings.none { it.isInstance(setting) }
            if (isInvalidSetting) throw IllegalArgumentException("setting: $setting is not a valid setting.")

            // The reply is matched on the exact runtime class of the setting passed in, so a reply
            // holding another setting type is ignored.
            val expectedClassResponse = setting::class
            val msg = CapnoData(listOf(GetSensorSettings(setting)))
            val response =
                interactor.sendAndWaitForResponse(
                    msg,
                    { incoming ->
                        (incoming as? CapnoData)?.data?.any {
                            it is GetSensorSettings && expectedClassResponse.isInstance(it.settings)
                        } == true
                    }
                ).getOrThrow()
            val message = response.message as CapnoData
            val caps = message.data.first {
                it is GetSensorSettings && expectedClassResponse.isInstance(
                    it.settings
                )
            } as GetSensorSettings

            Result.success(expectedClassResponse.cast(caps.settings))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Success means at least one CO2Waveform frame arrived in reply; only then is the streaming
     * flag raised.
     */
    override suspend fun capnoStartAcquisition(): Result<Boolean> {
        return try {
            val msg = CapnoData(listOf(StartCO2DataMode))
            val response = interactor.sendAndWaitForResponse(msg, { incoming ->
                (incoming as? CapnoData)?.data?.any { it is CO2Waveform } == true
            }).getOrThrow()
            val message = response.message as CapnoData
            // The predicate above already guaranteed such an element, so this lookup cannot throw.
            message.data.first { it is CO2Waveform }
            this.capnoIsStreaming.value = true

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Waits for the sensor to echo StopContinuousMode before clearing the streaming flag; on
     * failure the flag is left unchanged.
     */
    override suspend fun capnoStopAcquisition(): Result<Boolean> {
        return try {
            val msg = CapnoData(listOf(StopContinuousMode))
            val response = interactor.sendAndWaitForResponse(msg, { incoming ->
                (incoming as? CapnoData)?.data?.any { it is StopContinuousMode } == true
            }).getOrThrow()
            val message = response.message as CapnoData
            message.data.first { it is StopContinuousMode }
            this.capnoIsStreaming.value = false

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the ZeroStatus carried by the first CapnostatZero reply.
     */
    override suspend fun capnoRequestZero(): Result<ZeroStatus> {
        return try {
            val msg = CapnoData(listOf(StartCapnostatZero))
            val response = interactor.sendAndWaitForResponse(msg, { incoming ->
                (incoming as? CapnoData)?.data?.any { it is CapnostatZero } == true
            }).getOrThrow()
            val message = response.message as CapnoData
            val capnostatZero = message.data.first { it is CapnostatZero } as CapnostatZero

            Result.success(capnostatZero.status)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Unlike the methods that wrap errors, an out-of-range pressure throws
     * IllegalArgumentException to the caller; for example 760 passes and 900 throws before
     * anything is sent.
     */
    override suspend fun capnoSetPressureCompensation(barometricPressureMmhg: Int): Result<SensorSetting.BarometricPressure> {
        val validRange = 400..850
        if (barometricPressureMmhg !in validRange)
            throw IllegalArgumentException("barometricPressureMmhg: $barometricPressureMmhg not in valid range ($validRange).")

        return capnoSetSensorSetting(SensorSetting.BarometricPressure(barometricPressureMmhg)).map {
            it as SensorSetting.BarometricPressure
        }
    }

    /**
     * Both ranges are checked before sending, and a value outside them throws instead of returning
     * a failed Result.
     */
    override suspend fun capnoSetGasCompensations(
        percentO2: Int,
        balanceGas: BalanceGas,
        anestheticAgent: Double
    ): Result<SensorSetting.GasCompensations> {
        val validPercentO2Range = 0..100
        if (percentO2 !in validPercentO2Range)
            throw IllegalArgumentException("percentO2 ($percentO2) not in valid range ($validPercentO2Range).")

        val validAnestheticAgentRange = 0.0..20.0
        if (anestheticAgent !in validAnestheticAgentRange)
            throw IllegalArgumentException("anestheticAgent ($anestheticAgent) not in valid range ($validAnestheticAgentRange).")

        // percentO2 already lies in 0..100, so toByte keeps it exactly; for example 21 and 2.5
        // become the byte 21 and the float 2.5f.
        val setting = SensorSetting.GasCompensations(
            percentO2.toByte(),
            balanceGas,
            anestheticAgent.toFloat()
        )

        return capnoSetSensorSetting(setting).map { it as SensorSetting.GasCompensations }
    }

    /**
     * Success only confirms that the echo arrived; no flag is cleared locally, since the
     * no-breaths flag is refreshed from later status frames.
     */
    override suspend fun capnoResetNoBreathsDetectedFlag(): Result<Boolean> {
        return try {
            val msg = CapnoData(listOf(ResetNoBreathsDetected))
            interactor.sendAndWaitForResponse(msg, { incoming ->
                (incoming as? CapnoData)?.data?.any { it is ResetNoBreathsDetected } == true
            }).getOrThrow()

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The converter is started first because the other two coroutines read _capnoDataStream;
     * calling this more than once would start duplicate collectors, so each frame would be emitted
     * and counted again.
     */
    override suspend fun initialize(scope: CoroutineScope) {
        startConvertingData(scope)
        startMonitoringCapnoState(scope)
        startMonitoringLostSamples(scope)
    }


    /**
     * Only MainStream and SideStream count as connected; Unknown and NotConnected both make the
     * polling loop run.
     */
    private fun getConnected(connectedState: CapnoConnectionState) =
        connectedState == CapnoConnectionState.MainStream || connectedState == CapnoConnectionState.SideStream

    /**
     * Runs until the engine's stop signal and flattens each CapnoData message into its elements,
     * keeping only waveform frames.
     */
    private fun startConvertingData(scope: CoroutineScope) {
        scope.launch {
            // The epoch is taken once, when collection starts. Messages from an earlier engine
            // epoch are dropped, so frames left over from an earlier connection never reach the
            // waveform stream; every message sent later raises the epoch, so later ones are kept.
            val epoch = interactor.engine.currentEpoch
            interactor
                .engine
                .incomingMessageStream
                .whileStopNotSignaled(interactor.engine.onStopSignal)
                .filter { it.epoch >= epoch && it.message is CapnoData }
                .map { it.message as CapnoData }
                .flatMapConcat { it.data.asFlow() }
                .filterIsInstance<CO2Waveform>()
                .collect { _capnoDataStream.emit(it) }
        }
    }


    /**
     * Starts three coroutines: a staleness watchdog for streaming, a mapper from CO2Status frames
     * to flags, and a loop that polls capabilities while the sensor is not streaming or not
     * connected.
     */
    private fun startMonitoringCapnoState(scope: CoroutineScope) {
        val pollingName = "Capno State Supervisor"

        logger.v { "$pollingName - initializing polling" }

        scope.launch {
            // The mark is shared by the watchdog and the frame collector below, which run
            // concurrently, so it is held in an atomic delegate.
            var lastSampleMark by atomic(TimeSource.Monotonic.markNow())

            // If no frame has refreshed the mark for more than one second, streaming is reported
            // as stopped, and the polling loop then begins querying the sensor.
            timeInterval(1.seconds) {
                if (lastSampleMark.elapsedNow() > 1.seconds) {
                    capnoIsStreaming.value = false
                }
            }

            launch {
                _capnoDataStream.collect { lastSampleMark = TimeSource.Monotonic.markNow() }
            }
        }

        scope.launch {
            // Only frames whose parameters are a CO2Status update the flags; frames carrying other
            // parameter types are skipped.
            _capnoDataStream
                .mapNotNull { it.parameters as? CO2Status }
                .collect { status ->
                    capnoIsWarmingUp.value = status.reverseWarmingUp
                    capnoIsZeroing.value = status.calibrationStatus == CalibrationStatus.ZeroInProgress
                    capnoBreathsDetected.value = status.reverseBreathsDetected
                    capnoNoBreathsDetected.value = status.reverseNoBreathsDetected
                }
        }

        scope.launch {
            // Counts consecutive failed capability queries; it is reset whenever the sensor is
            // streaming and connected or a poll yields both state and unit.
            var hasFailedTimes = 0

            while (isActive) {
                // Polling also runs while the state is still Unknown, so a sensor that streams is
                // only reported connected after one successful poll.
                val needsPolling =
                    capnoIsStreaming.value.not() || getConnected(capnoStateStream.value).not()

                if (needsPolling) {
                    logger.v {
                        "$pollingName - " +
                                "streaming: ${capnoIsStreaming.value}   " +
                                "state: ${capnoStateStream.value}   " +
                                "hasFailedTimes: $hasFailedTimes"
                    }
                    val response = capnoGetAvailableCapabilities()

                    val exception = response.exceptionOrNull()
                    if (exception != null) {
                        // The post-increment gives the count before this failure, so NotConnected
                        // is set on the fourth failure in a row: previous counts run 0, 1, 2, then
                        // 3, which is above 2. The state check prevents clearing the flags again
                        // while already disconnected.
                        val previousFailures = hasFailedTimes++

                        if (previousFailures > 2 && capnoStateStream.value != CapnoConnectionState.NotConnected) {
                            capnoStateStream.value = CapnoConnectionState.NotConnected
                            capnoIsWarmingUp.value = false
                            capnoIsZeroing.value = false
                            capnoBreathsDetected.value = false
                            capnoNoBreathsDetected.value = false
                            logger.v { "$pollingName has not established connection with capno. Setting NotConnected" }
                        }
                    }

                    if (response.isSuccess) {
                        val availableCapabilities = response.getOrThrow()

                        // If both flags are present, mainstream wins because it is tested first; a
                        // sensor with neither flag gives null and the state is not changed.
                        val capnoState = when {
                            availableCapabilities.capabilities.contains(SensorCapabilityFlags.CO2Mainstream) -> CapnoConnectionState.MainStream
                            availableCapabilities.capabilities.contains(SensorCapabilityFlags.CO2Sidestream) -> CapnoConnectionState.SideStream
                            else -> null
                        }

                        // A failed unit query yields null, which, like a missing stream type,
                        // leaves state, unit and failure count untouched for this round.
                        val unit =
                            (capnoGetSensorSetting(SensorSetting.GetCurrentCO2Units).getOrNull() as? SensorSetting.CurrentCO2Units)?.unit

                        if (capnoState != null && unit != null) {
                            capnoUnit.value = unit
                            if (capnoStateStream.value != capnoState) {
                                logger.v { "$pollingName - new state detected: $capnoState, unit $unit" }
                            }

                            capnoStateStream.value = capnoState
                            hasFailedTimes = 0

                            // Together with the delay below, a successful poll waits three seconds
                            // before the next check, while other rounds wait one second.
                            delay(2_000)
                        }
                    }
                } else {
                    hasFailedTimes = 0
                }

                delay(1_000)
            }
        }
    }

    /**
     * Tracks each frame's byte counter and adds every forward jump larger than one to
     * capnoLostSamples.
     */
    private fun startMonitoringLostSamples(scope: CoroutineScope) {
        // Emits the number of samples skipped between consecutive sample counters.
        fun Flow<Byte>.detectCapnoGap(): Flow<Int> = flow {
            // Holds the previous counter between emissions; null means no frame has been seen yet,
            // so the first frame never reports a gap.
            val previousSample = atomic<Byte?>(null)
            this@detectCapnoGap.collect { sample ->
                val previous = previousSample.getAndSet(sample)
                if (previous != null) {
                    // Byte subtraction yields an Int: counters 5 then 8 give 8 - 5 - 1 = 2 lost. A
                    // repeated counter gives -1 and is ignored, and 127 followed by -128 gives
                    // -256, so a signed wrap is not counted.
                    val gap = sample - previous - 1
                    if (gap > 0) emit(gap)
                }
            }
        }

        scope.launch {
            capnoCo2Waveform()
                .map { it.counter }
                .detectCapnoGap()
                .collect { lostSamples -> capnoLostSamples.value += lostSamples }
        }
    }

    companion object {
        /**
         * Maps each query setting to the value class its reply must contain; capnoGetSensorSetting
         * rejects any setting not listed here.
         */
        val getSensorSettingResponseToClass: Map<SensorSetting, KClass<out SensorSetting>> =
            mapOf(
                SensorSetting.GetBarometricPressure to SensorSetting.BarometricPressure::class,
                SensorSetting.GetGasTemperature to SensorSetting.GasTemperature::class,
                SensorSetting.GetETCO2TimePeriod to SensorSetting.ETCO2TimePeriod::class,
                SensorSetting.GetNoBreathsDetectedTimeout to SensorSetting.NoBreathsDetectedTimeout::class,
                SensorSetting.GetCurrentCO2Units to SensorSetting.CurrentCO2Units::class,
                SensorSetting.GetSleepMode to SensorSetting.SleepMode::class,
                SensorSetting.GetZeroGasType to SensorSetting.ZeroGasType::class,
                SensorSetting.GetGasCompensations to SensorSetting.GasCompensations::class,
                SensorSetting.GetSensorPartNumber to SensorSetting.SensorPartNumber::class,
                SensorSetting.GetOemId to SensorSetting.OemId::class,
                SensorSetting.GetSerialNumber to SensorSetting.SerialNumber::class,
                SensorSetting.GetHardwareRevision to SensorSetting.HardwareRevision::class,
                SensorSetting.GetTotalUseTime to SensorSetting.TotalUseTime::class,
                SensorSetting.GetLastZeroTime to SensorSetting.LastZeroTime::class,
                SensorSetting.GetPumpTotalUseTime to SensorSetting.PumpTotalUseTime::class,
                SensorSetting.GetPumpMaxUseTime to SensorSetting.PumpMaxUseTime::class,
            )

        /**
         * Setting classes that capnoSetSensorSetting accepts; matching uses isInstance, so
         * subclasses of these would also pass.
         */
        val validSetSettings = setOf<KClass<out SensorSetting>>(
            SensorSetting.BarometricPressure::class,
            SensorSetting.GasTemperature::class,
            SensorSetting.ETCO2TimePeriod::class,
            SensorSetting.NoBreathsDetectedTimeout::class,
            SensorSetting.CurrentCO2Units::class,
            SensorSetting.SleepMode::class,
            SensorSetting.ZeroGasType::class,
            SensorSetting.GasCompensations::class,
            SensorSetting.DisableSamplingPump::class
        )
    }
}
