/*
 * Turns an alert configuration and nine vital-sign streams into one AcquisitionAlertState of
 * boolean alert flags, which it publishes through alertState. A coroutine started in init combines
 * the configuration with every reading stream. On each emission it folds the last published state
 * through per-signal compute functions in a fixed order: ECG, PPG, SpO2, NIBP, temperature, then
 * capnography with apnea. Each step returns a copy in which only its own flags differ, and a null
 * reading leaves its flags as they were. Per-signal atomic latches hold most alerts back until a
 * first meaningful reading arrives, and they never reset while the coroutine runs.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.miroza.core.device.data.TemperatureData

/**
 * Nothing runs until the init block launches its collector in scope, which then lives until scope
 * is cancelled. The clock supplies the current instant used to measure the gap since the last
 * breath.
 */
@OptIn(ExperimentalTime::class)
@Suppress("PropertyName")
class AlertAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    heartRateStream: Flow<Int?>,
    ppgPulseStream: Flow<Int?>,
    spo2Stream: Flow<Float?>,
    nibpStream: Flow<NibpCalculatorOutput.Success?>,
    etco2Stream: Flow<Int?>,
    ico2Stream: Flow<Int?>,
    respRateStream: Flow<Int?>,
    lastBreathDetected: Flow<Instant?>,
    temperatureStream: Flow<TemperatureData?>,
    clock: Clock = Clock.System
) : AlertAcquisitionControllerModule {
    /**
     * Pairs the last breath instant with a clock time, so apnea is judged against that moment.
     */
    data class LastBreathAndNow(
        val lastBreath: Instant?,
        val now: Instant,
    )

    /**
     * Serves as both input and output: each recomputation starts from its current value and the
     * collector overwrites it, so a flag that no step touches carries over unchanged. Any value
     * written here from outside becomes the base of the next computation.
     */
    override val alertState: MutableStateFlow<AcquisitionAlertState> = MutableStateFlow(AcquisitionAlertState())

    /**
     * Is the first input of the combine in init, so a configuration change re-runs every check
     * against the latest reading of each stream.
     */
    private val _alertConfig = MutableStateFlow(AcquisitionConfigurationAlertType.defaultConfiguration)
    /**
     * Reading returns the whole merged map, so a caller can see every configured type even after
     * setting only a few.
     */
    override var alertConfig: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>
        get() = _alertConfig.value
        set(value) {
            // Map plus Map builds a new map in which the assigned entries override existing ones,
            // so an assignment merges rather than replaces. For example, assigning a map with only
            // an SPO2 entry changes SPO2 and leaves ECG and every other key as before.
            _alertConfig.value += value
        }

    // Combines this flow with nine others, passing the latest value of each to the transform
    private inline fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> StateFlow<T1>.combineWith(
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        flow4: Flow<T4>,
        flow5: Flow<T5>,
        flow6: Flow<T6>,
        flow7: Flow<T7>,
        flow8: Flow<T8>,
        flow9: Flow<T9>,
        flow10: Flow<T10>,
        crossinline transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R
    ): Flow<R> = combine(this, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, flow10) { args: Array<*> ->
        transform(
            args[0] as T1,
            args[1] as T2,
            args[2] as T3,
            args[3] as T4,
            args[4] as T5,
            args[5] as T6,
            args[6] as T7,
            args[7] as T8,
            args[8] as T9,
            args[9] as T10
        )
    }


    init {
        // collect below never completes on its own, so this coroutine keeps the latches declared
        // inside it alive for as long as the scope lives.
        scope.launch {
            // Each latch is local to this coroutine and turns true on its signal's first
            // meaningful reading; NIBP has no latch and is checked from its first result.
            val ecgInitialState = atomic(false)
            val ppgInitialState = atomic(false)
            val spo2InitialState = atomic(false)
            val temperatureInitialState = atomic(false)
            val etco2InitialState = atomic(false)
            val ico2InitialState = atomic(false)
            val respRateInitialState = atomic(false)
            val isBreathDetectedInitialState = atomic(false)

            // Standard combine emits nothing until every one of the ten flows has emitted at least
            // once, so no alert is computed until the configuration, all readings and the
            // last-breath stream have each produced a value. After that, any single emission
            // re-runs the whole chain.
            _alertConfig.combineWith(
                heartRateStream,
                ppgPulseStream,
                spo2Stream,
                nibpStream,
                temperatureStream,

                etco2Stream,
                ico2Stream,
                respRateStream,

                lastBreathDetected.map {
                    // The time sampled here is replaced with a fresh clock reading on every
                    // recomputation below, so the measured gap since the last breath grows as
                    // other streams update.
                    LastBreathAndNow(it, clock.now())
                }
            ) { config, ecg, ppg, spo2, nibp, temperature, etco2, ico2, respRate, lastBreath ->
                alertState.value
                    .let { computeEcgAlertState(it, config, ecg, ecgInitialState) }
                    .let { computePpgAlertState(it, config, ppg, ppgInitialState) }
                    .let { computeSpo2AlertState(it, config, spo2, spo2InitialState) }
                    .let { computeNibpAlertState(it, config, nibp) }
                    .let { computeTemperatureAlertState(it, config, temperature, temperatureInitialState) }
                    .let {
                        // The capnography step runs last and its result is what gets collected. It
                        // is given a copy of the last-breath pair stamped with the current time,
                        // so the apnea gap is measured at this recomputation rather than when the
                        // breath was reported.
                        computeCapnoAlertState(
                            it,
                            config,
                            etco2,
                            etco2InitialState,
                            ico2,
                            ico2InitialState,
                            respRate,
                            respRateInitialState,
                            lastBreath.copy(now = clock.now()),
                            isBreathDetectedInitialState
                        )
                    }
            }.collect {
                // Writing the result back is what makes the next recomputation start from these
                // flags.
                alertState.value = it
            }
        }
    }

    /**
     * The helpers take a state and return a new copy; besides building that copy, they only change
     * the latches passed to them.
     */
    companion object {
        private const val TAG = "AlertAcquisitionController"

        /**
         * getValue throws when the key is absent; the alertConfig setter merges into the existing
         * map, so any key present at construction stays present.
         */
        private fun maxValue(
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            key: AcquisitionConfigurationAlertType
        ) = config.getValue(key).maxValue

        private fun minValue(
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            key: AcquisitionConfigurationAlertType
        ) = config.getValue(key).minValue

        private fun isActive(
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            key: AcquisitionConfigurationAlertType
        ) = config.getValue(key).active

        // Alerts stay off until the first non-zero reading has been seen
        private fun computeEcgAlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            current: Int?,
            initialState: AtomicBoolean
        ): AcquisitionAlertState {
            // Trace with min 60 and max 120: readings 0, 0 return the state unchanged, 72 sets the
            // latch and clears all three ECG flags, 130 sets ecgFrequencyTooHigh, and a later 0
            // sets ecgPeakNotFound while the low and high flags keep their last values.
            return if (current == null) {
                currentState
            } else {
                // Before the latch is set, a zero reading cannot raise ecgPeakNotFound, so a
                // stream that starts at zero stays silent.
                if (!initialState.value) {
                    if (current != 0) {
                        initialState.value = true
                    } else {
                        return currentState
                    }
                }
                if (isActive(config, AcquisitionConfigurationAlertType.ECG_FREQUENCY)) {
                    if (current == 0) {
                        currentState.copy(ecgPeakNotFound = true)
                    } else {
                        currentState.copy(
                            ecgPeakNotFound = false,
                            ecgFrequencyTooLow = current < minValue(config, AcquisitionConfigurationAlertType.ECG_FREQUENCY),
                            ecgFrequencyTooHigh = current > maxValue(config, AcquisitionConfigurationAlertType.ECG_FREQUENCY),
                        )
                    }
                } else {
                    // Disabling the alert clears all three ECG flags, so none of them survives a
                    // change to inactive.
                    currentState.copy(
                        ecgPeakNotFound = false,
                        ecgFrequencyTooLow = false,
                        ecgFrequencyTooHigh = false,
                    )
                }
            }
        }

        private fun computePpgAlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            current: Int?,
            initialState: AtomicBoolean
        ): AcquisitionAlertState {
            return if (current == null) {
                currentState
            } else {
                // Uses the same latch as the ECG check: zero readings before the first non-zero
                // pulse return the state untouched.
                if (!initialState.value) {
                    if (current != 0) {
                        initialState.value = true
                    } else {
                        return currentState
                    }
                }
                // The asystole branch sets only ppgPulseNotFound, so the other two PPG flags keep their
                // previous values while the pulse is zero.
                if (isActive(config, AcquisitionConfigurationAlertType.PPG_PULSE)) {
                    if (current == 0) {
                        currentState.copy(
                            ppgPulseNotFound = true,
                        )
                    } else {
                        currentState.copy(
                            ppgPulseNotFound = false,
                            ppgPulseTooLow = current < minValue(config, AcquisitionConfigurationAlertType.PPG_PULSE),
                            ppgPulseTooHigh = current > maxValue(config, AcquisitionConfigurationAlertType.PPG_PULSE),
                        )
                    }
                } else {
                    currentState.copy(
                        ppgPulseNotFound = false,
                        ppgPulseTooLow = false,
                        ppgPulseTooHigh = false,
                    )
                }
            }
        }

        private fun computeSpo2AlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            current: Float?,
            initialState: AtomicBoolean
        ): AcquisitionAlertState {
            return if (current == null) {
                currentState
            } else {
                if (!initialState.value) {
                    // The latch needs a value above 0.1 rather than merely non-zero, so a reading
                    // such as 0.05 still leaves SpO2 alerts unevaluated.
                    if (current > 0.1f) {
                        initialState.value = true
                    } else {
                        return currentState
                    }
                }
                // Each comparison is strict, so a reading equal to a limit raises nothing; with a
                // minimum of 90, a reading of 88.5 sets spo2TooLow and clears spo2TooHigh.
                if (isActive(config, AcquisitionConfigurationAlertType.SPO2)) {
                    currentState.copy(
                        spo2TooLow = current < minValue(config, AcquisitionConfigurationAlertType.SPO2),
                        spo2TooHigh = current > maxValue(config, AcquisitionConfigurationAlertType.SPO2)
                    )
                } else {
                    currentState.copy(
                        spo2TooLow = false,
                        spo2TooHigh = false
                    )
                }
            }
        }

        /**
         * A null output keeps both the systolic and diastolic flags as they were.
         */
        private fun computeNibpAlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            current: NibpCalculatorOutput.Success?,
        ): AcquisitionAlertState {
            return if (current == null) {
                currentState
            } else {
                // The systolic result is kept separately and the diastolic flags are applied on
                // top of it; copying from currentState again would drop the systolic changes.
                val nibpSysTest = if (isActive(config, AcquisitionConfigurationAlertType.NIBP_SYSTOLIC)) {
                    val nibpSys = current.systolicPressure.value

                    currentState.copy(
                        nibpSystolicTooLow = nibpSys < minValue(config, AcquisitionConfigurationAlertType.NIBP_SYSTOLIC),
                        nibpSystolicTooHigh = nibpSys > maxValue(config, AcquisitionConfigurationAlertType.NIBP_SYSTOLIC)
                    )
                } else {
                    currentState.copy(
                        nibpSystolicTooLow = false,
                        nibpSystolicTooHigh = false
                    )
                }

                if (isActive(config, AcquisitionConfigurationAlertType.NIBP_DIASTOLIC)) {
                    val nibpDia = current.diastolicPressure.value

                    nibpSysTest.copy(
                        nibpDiastolicTooLow = nibpDia < minValue(config, AcquisitionConfigurationAlertType.NIBP_DIASTOLIC),
                        nibpDiastolicTooHigh = nibpDia > maxValue(config, AcquisitionConfigurationAlertType.NIBP_DIASTOLIC)
                    )
                } else {
                    nibpSysTest.copy(
                        nibpDiastolicTooLow = false,
                        nibpDiastolicTooHigh = false
                    )
                }
            }
        }

        /**
         * The latch needs only one probe reporting, so a setup using just the first probe still
         * gets its alerts.
         */
        private fun computeTemperatureAlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            current: TemperatureData?,
            initialState: AtomicBoolean
        ): AcquisitionAlertState {
            return if (current == null) {
                currentState
            } else {
                if (!initialState.value) {
                    if (current.t1 != null || current.t2 != null) {
                        initialState.value = true
                    } else {
                        return currentState
                    }
                }

                // Shadows the parameter so that each probe section and the delta section build on
                // the copy made by the one before.
                var currentState = currentState

                // Once latched, an active probe with a null value is reported as disconnected and
                // its range flags are cleared, so a missing probe never also reads as too low or
                // too high.
                if (isActive(config, AcquisitionConfigurationAlertType.TEMP_1)) {
                    val t1 = current.t1

                    currentState = if (t1 != null) {
                        currentState.copy(
                            temperature1TooLow = t1 < minValue(config, AcquisitionConfigurationAlertType.TEMP_1),
                            temperature1TooHigh = t1 > maxValue(config, AcquisitionConfigurationAlertType.TEMP_1),
                            temperature1Disconnected = false
                        )
                    } else {
                        currentState.copy(
                            temperature1TooLow = false,
                            temperature1TooHigh = false,
                            temperature1Disconnected = true
                        )
                    }
                } else {
                    currentState = currentState.copy(
                        temperature1TooLow = false,
                        temperature1TooHigh = false,
                        temperature1Disconnected = false
                    )
                }

                if (isActive(config, AcquisitionConfigurationAlertType.TEMP_2)) {
                    val t2 = current.t2

                    currentState = if (t2 != null) {
                        currentState.copy(
                            temperature2TooLow = t2 < minValue(config, AcquisitionConfigurationAlertType.TEMP_2),
                            temperature2TooHigh = t2 > maxValue(config, AcquisitionConfigurationAlertType.TEMP_2),
                            temperature2Disconnected = false
                        )
                    } else {
                        currentState.copy(
                            temperature2TooLow = false,
                            temperature2TooHigh = false,
                            temperature2Disconnected = true
                        )
                    }
                } else {
                    currentState = currentState.copy(
                        temperature2TooLow = false,
                        temperature2TooHigh = false,
                        temperature2Disconnected = false
                    )
                }

                // Only an upper limit is checked for the delta. A null delta makes the expression
                // null == true, which is false, so no reading clears the alert; for example, a
                // delta of 2.5 against a maximum of 2.0 sets it.
                if (isActive(config, AcquisitionConfigurationAlertType.TEMP_DELTA)) {
                    currentState = currentState.copy(
                        temperatureDeltaTooHigh = current.delta?.let {
                            it > maxValue(config, AcquisitionConfigurationAlertType.TEMP_DELTA)
                        } == true
                    )
                } else {
                    currentState = currentState.copy(
                        temperatureDeltaTooHigh = false
                    )
                }

                currentState
            }
        }

        /**
         * Unlike the other checks there is no early return; each capnography value is handled on
         * its own, so a null in one leaves the others free to update.
         */
        private fun computeCapnoAlertState(
            currentState: AcquisitionAlertState,
            config: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
            etco2: Int?,
            etco2InitialState: AtomicBoolean,
            ico2: Int?,
            ico2InitialState: AtomicBoolean,
            respRate: Int?,
            respRateInitialState: AtomicBoolean,
            lastBreathDetected: LastBreathAndNow?,
            isBreathDetectedInitialState: AtomicBoolean
        ): AcquisitionAlertState {
            var currentState = currentState

            if (etco2 != null) {
                if (!etco2InitialState.value) {
                    if (etco2 > 0) {
                        etco2InitialState.value = true
                    }
                }

                // Before the latch, an active alert falls into neither branch, so its flags keep
                // whatever they held; only an inactive alert clears them. After the latch, a
                // reading of 0 is compared to the minimum like any other.
                if (etco2InitialState.value && isActive(config, AcquisitionConfigurationAlertType.CAPNO_ETCO2)) {
                    currentState = currentState.copy(
                        capnoEtco2TooLow = etco2 < minValue(config, AcquisitionConfigurationAlertType.CAPNO_ETCO2),
                        capnoEtco2TooHigh = etco2 > maxValue(config, AcquisitionConfigurationAlertType.CAPNO_ETCO2)
                    )
                } else if (!isActive(config, AcquisitionConfigurationAlertType.CAPNO_ETCO2)) {
                    currentState = currentState.copy(
                        capnoEtco2TooLow = false,
                        capnoEtco2TooHigh = false
                    )
                }
            }

            if (ico2 != null) {
                if (!ico2InitialState.value) {
                    if (ico2 > 0) {
                        ico2InitialState.value = true
                    }
                }

                // Follows the same rule as ETCO2: an active alert whose latch is unset leaves both
                // flags unchanged.
                if (ico2InitialState.value && isActive(config, AcquisitionConfigurationAlertType.CAPNO_ICO2)) {
                    currentState = currentState.copy(
                        capnoIco2TooLow = ico2 < minValue(config, AcquisitionConfigurationAlertType.CAPNO_ICO2),
                        capnoIco2TooHigh = ico2 > maxValue(config, AcquisitionConfigurationAlertType.CAPNO_ICO2)
                    )
                } else if (!isActive(config, AcquisitionConfigurationAlertType.CAPNO_ICO2)) {
                    currentState = currentState.copy(
                        capnoIco2TooLow = false,
                        capnoIco2TooHigh = false
                    )
                }
            }

            if (respRate != null) {
                if (!respRateInitialState.value) {
                    if (respRate > 0) {
                        respRateInitialState.value = true
                    }
                }

                // Follows the same rule again for respiratory rate, latching on the first value
                // above zero.
                if (respRateInitialState.value && isActive(config, AcquisitionConfigurationAlertType.CAPNO_RESP_RATE)) {
                    currentState = currentState.copy(
                        capnoRespRateTooLow = respRate < minValue(config, AcquisitionConfigurationAlertType.CAPNO_RESP_RATE),
                        capnoRespRateTooHigh = respRate > maxValue(config, AcquisitionConfigurationAlertType.CAPNO_RESP_RATE)
                    )
                } else if (!isActive(config, AcquisitionConfigurationAlertType.CAPNO_RESP_RATE)) {
                    currentState = currentState.copy(
                        capnoRespRateTooLow = false,
                        capnoRespRateTooHigh = false
                    )
                }
            }

            // Sets its latch once a non-null last-breath instant has been seen.
            if (lastBreathDetected != null && lastBreathDetected.lastBreath != null && !isBreathDetectedInitialState.value) {
                isBreathDetectedInitialState.value = true
            }

            // Uses a nullable lookup instead of getValue, so a missing apnea entry yields no alert
            // rather than an exception; an inactive entry or an unknown last breath does the same.
            val apneaConfig =
                config[AcquisitionConfigurationAlertType.CAPNO_APNEA]
                    ?.takeIf { it.active && lastBreathDetected != null && lastBreathDetected.lastBreath != null }

            if (apneaConfig != null) {
                // The configured maximum is the apnea threshold in seconds
                val alertTime = apneaConfig.maxValue.roundToInt().seconds

                // Both non-null assertions hold because takeIf above only keeps the configuration
                // when the pair and its lastBreath are non-null.
                val timeSpanSinceLastBreath = lastBreathDetected!!.now - lastBreathDetected.lastBreath!!

                // The comparison is strict: with a last breath at 0 s, now at 25 s and a threshold
                // of 20 s, the 25 s gap sets apneaDetected, while a gap of exactly 20 s does not.
                currentState = if (timeSpanSinceLastBreath > alertTime) {
                    currentState.copy(
                        apneaDetected = true
                    )
                } else {
                    currentState.copy(
                        apneaDetected = false
                    )
                }

            } else {
                // Covers an inactive or missing apnea setting and a last breath that is not yet
                // known; in each case any earlier apnea alert is cleared.
                currentState = currentState.copy(
                    apneaDetected = false
                )
            }

            return currentState
        }
    }
}
