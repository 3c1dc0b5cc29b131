package vet.inpulse.core.acquisition

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.acquisition.modules.implementations.alerts.AlertAcquisitionControllerModuleImpl
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.miroza.core.device.data.TemperatureData

/** The monitor's alarm rules: limits, the wait for a first reading, disabled alarms, probes and apnea. */
class AlertLimitsTest {
    /**
     * Each test gets a new instance, so every test has its own scope, streams, clock and alert
     * module.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val hr = MutableStateFlow<Int?>(null)
    private val temperature = MutableStateFlow<TemperatureData?>(null)
    private val lastBreath = MutableStateFlow<Instant?>(null)
    /**
     * The clock reads this variable on every call, so a test moves time by assigning now.
     */
    private var now = Instant.fromEpochSeconds(1_000)
    private val clock = object : Clock {
        override fun now() = now
    }
    private val alerts = AlertAcquisitionControllerModuleImpl(
        scope,
        heartRateStream = hr,
        ppgPulseStream = MutableStateFlow(null),
        spo2Stream = MutableStateFlow(null),
        nibpStream = MutableStateFlow<NibpCalculatorOutput.Success?>(null),
        etco2Stream = MutableStateFlow(null),
        ico2Stream = MutableStateFlow(null),
        respRateStream = MutableStateFlow(null),
        lastBreathDetected = lastBreath,
        temperatureStream = temperature,
        clock = clock,
    )

    /**
     * Waits up to 5 s for an alert state that matches the predicate, since the module updates its
     * state on its own coroutine; a state that never matches fails with a timeout.
     */
    private fun state(until: (AcquisitionAlertState) -> Boolean) = runBlocking {
        withTimeout(5.seconds) { alerts.alertState.first(until) }
    }

    @Test
    fun heartRateAlarmsWaitForTheFirstBeatThenFollowTheLimits() {
        try {
            // No beat found yet: a zero rate is no asystole.
            hr.value = 0
            // A missing alarm cannot be waited for, so the module is given 200 ms to react before
            // the state is read.
            runBlocking { kotlinx.coroutines.delay(200) }
            assertFalse(alerts.alertState.value.ecgPeakNotFound)

            hr.value = 151
            state { it.ecgFrequencyTooHigh }
            // The limits themselves (60..150 by default) are within range.
            hr.value = 150
            state { !it.ecgFrequencyTooHigh && !it.ecgFrequencyTooLow }
            hr.value = 59
            state { it.ecgFrequencyTooLow }
            // After a beat was seen, a zero rate is asystole.
            hr.value = 0
            state { it.ecgPeakNotFound && it.anyIssuesWithEcg }

            // Setting one alarm keeps the others; a disabled alarm clears its flags.
            alerts.alertConfig = mapOf(AcquisitionConfigurationAlertType.ECG_FREQUENCY to AcquisitionAlertConfiguration(60f, 150f, active = false))
            state { !it.ecgPeakNotFound && !it.anyIssuesWithEcg }
            assertTrue(alerts.alertConfig.getValue(AcquisitionConfigurationAlertType.TEMP_1).active)
            assertTrue(alerts.alertConfig.size == AcquisitionConfigurationAlertType.entries.size)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun temperatureProbesAndApnea() {
        try {
            hr.value = 100
            // Both probes still unplugged: no alarm until one reads.
            temperature.value = TemperatureData(0, null, null, 0, 0)
            runBlocking { kotlinx.coroutines.delay(200) }
            assertFalse(alerts.alertState.value.temperature1Disconnected)

            // The probes differ by 2.6 degrees, which raises the delta alarm as well as the low
            // alarm of probe 2.
            temperature.value = TemperatureData(1, 38.5f, 35.9f, 0, 0)
            state { it.temperature2TooLow && !it.temperature1TooLow && it.temperatureDeltaTooHigh }
            // A probe that stops reading afterwards is reported disconnected, not out of range.
            temperature.value = TemperatureData(2, null, 38f, 0, 0)
            state { it.temperature1Disconnected && !it.temperature2TooLow && !it.temperatureDeltaTooHigh }

            // Apnea: the last breath is older than the configured 60 s.
            lastBreath.value = now - 30.seconds
            state { !it.apneaDetected && it.anyIssuesWithTemperature }
            // The clock moves 90 s and the last breath is set 61 s before the new time, just past
            // the 60 s limit.
            now += 90.seconds
            lastBreath.value = now - 61.seconds
            state { it.apneaDetected }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun apneaIsDetectedWhileOnlyTheHeartRateKeepsUpdating() {
        try {
            hr.value = 100
            // An old breath raises apnea; a breath 30 s ago clears it (so that breath is taken in).
            lastBreath.value = now - 61.seconds
            state { it.apneaDetected }
            lastBreath.value = now - 30.seconds
            state { !it.apneaDetected }
            // No further breath: 90 s pass while only the heart rate changes.
            now += 90.seconds
            // Apnea depends on the clock alone, so this heart rate change is the only new input
            // that makes the module look again.
            hr.value = 101
            state { it.apneaDetected }
        } finally {
            scope.cancel()
        }
    }
}
