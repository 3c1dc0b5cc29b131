package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.screenModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vet.inpulse.app.deviceConfig.views.NibpLeakTestResult
import vet.inpulse.app.deviceConfig.views.NibpLeakTestState
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.nowUtc

/**
 * A specialized ViewModel for managing the NIBP leak test workflow.
 *
 * This ViewModel extends [BaseNibpConfigViewModel] and is exclusively responsible for the logic,
 * state, and events of the NIBP leak test screen.
 */
class NibpLeakTestConfigViewModel(
    deviceMac: String,
    notificationProducer: NotificationProducer<NibpConfigNotification> = DefaultNotificationProducer()
) : BaseNibpConfigViewModel(deviceMac, notificationProducer) {

    private var leakTestJob: Job? = null

    // --- State specific to the Leak Test workflow ---
    private val _targetPressure = MutableStateFlow("250")
    val targetPressure: StateFlow<String> = _targetPressure.asStateFlow()

    private val _testDuration = MutableStateFlow("30")
    val testDuration: StateFlow<String> = _testDuration.asStateFlow()

    private val _nibpLeakTestState = MutableStateFlow(NibpLeakTestState.IDLE)
    val nibpLeakTestState: StateFlow<NibpLeakTestState> = _nibpLeakTestState.asStateFlow()

    private val _testResult = MutableStateFlow<NibpLeakTestResult?>(null)
    val testResult: StateFlow<NibpLeakTestResult?> = _testResult.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _timeRemaining = MutableStateFlow(0)
    val timeRemaining: StateFlow<Int> = _timeRemaining.asStateFlow()

    /**
     * Outcome of the stabilization phase: the stable pressure, if one was reached,
     * and the highest pressure observed while inflating.
     */
    private data class StabilizationResult(
        val stabilizedPressure: Float?,
        val maxPressureReached: Float
    )

    // --- Leak Test Actions ---

    /**
     * Starts the leak test procedure.
     * Cancels any previous leak test job and performs the new one.
     */
    fun startLeakTest() {
        val previousJob = leakTestJob
        leakTestJob = screenModelScope.launch {
            // Joining the previous job lets its finally block release pressure, restart
            // calibration and set IDLE before this run sets PRESSURIZING; otherwise the old
            // cleanup could overwrite the new run's state.
            previousJob?.cancelAndJoin()
            performLeakTest()
        }
    }

    /**
     * Performs the automated NIBP leak test by first pressurizing the system slightly above
     * the target value and then monitoring the pressure decay over a set duration.
     *
     * State Flow:
     * - IDLE -> PRESSURIZING -> STABILIZING -> MEASURING -> IDLE
     *
     * Notifications:
     * - LeakTestFailedToReachTargetPressure: pressurizing phase couldn't achieve pressure
     * - LeakTestFailedToStabilizeTargetPressure: stabilizing phase couldn't maintain pressure
     * - LeakTestCompleted: test completed successfully
     * - LeakTestFailed: general test failure
     * - LeakTestWasCanceled: test was stopped by user
     */
    private suspend fun performLeakTest() {
        try {
            val userTargetPressure: Float

            // --- 1. Pressurizing Phase ---
            _nibpLeakTestState.value = NibpLeakTestState.PRESSURIZING
            _testResult.value = null
            _progress.value = 0f

            // Unparseable input becomes 0.
            userTargetPressure = _targetPressure.value.toFloatOrNull() ?: 0f
            // Inflates past the target so pressure can settle at or above it. Smaller targets get
            // a larger margin, e.g. 250 gives 267.5 and 100 gives 108.
            val thresholdPressure = when {
                userTargetPressure <= 50 -> userTargetPressure * 1.10f
                userTargetPressure <= 150 -> userTargetPressure * 1.08f
                userTargetPressure <= 250 -> userTargetPressure * 1.07f
                else -> userTargetPressure * 1.06f
            }
            // toInt truncates, so 267.5 is sent as 267.
            setPressure(thresholdPressure.toInt().toShort())

            // --- 2. Stabilizing Phase ---
            _nibpLeakTestState.value = NibpLeakTestState.STABILIZING

            // Wait for the pressure to reach a stable state at or above the target.
            val stabilizationResult = waitForPressureStabilization(userTargetPressure)

            if (stabilizationResult.stabilizedPressure == null) {
                // Differentiate between "didn't reach target" and "reached target but wasn't stable"
                if (stabilizationResult.maxPressureReached < userTargetPressure) {
                    logger.w { "Failed to reach target pressure" }
                    notificationProducer.emitNotification(NibpConfigNotification.LeakTestFailedToReachTargetPressure)

                    // The finally block repeats this stop, delay and start sequence after the
                    // return.
                    getModule()?.stopNibpCalibration_IoAF18A()
                    delay(1000L)
                    getModule()?.startNibpCalibration_IoAF18A()
                } else {
                    logger.w { "Reached target pressure but was not stable." }
                    notificationProducer.emitNotification(NibpConfigNotification.LeakTestFailedToStabilizeTargetPressure)
                }
                return
            }

            // --- 3. Measuring Phase ---
            val initialTime = nowUtc()
            // Uses the reading taken when stability was confirmed, not the inflation threshold.
            val initialPressure: Float = stabilizationResult.stabilizedPressure // Use the confirmed stable pressure
            logger.i { "Leak test started - Initial pressure: $initialPressure mmHg" }
            _nibpLeakTestState.value = NibpLeakTestState.MEASURING

            val testDuration = _testDuration.value.toIntOrNull() ?: 0

            // A duration of 0, including unparseable input, skips the loop entirely.
            repeat(testDuration) {
                delay(1000)
                // Counts down to 0 on the last tick while progress reaches 1.0; for 30 s, the
                // first tick gives 29 and 1/30.
                _timeRemaining.value = testDuration - it - 1
                _progress.value = (it + 1).toFloat() / testDuration
            }

            // --- 4. Calculate Results ---
            val finalTime = nowUtc()
            val finalPressure = readPressure.value.toFloat()
            val pressureDelta = initialPressure - finalPressure
            // Converts the nowUtc difference from milliseconds to seconds. Measured time is used
            // rather than testDuration, so any delay overrun is included.
            val timeElapsed = (finalTime - initialTime) / 1000f
            // For example, a drop of 6 mmHg over 30 s gives 12 mmHg/min.
            val leakRate = (pressureDelta / timeElapsed * 60f)

            val result = NibpLeakTestResult(
                initialPressure = initialPressure,
                finalPressure = finalPressure,
                pressureDelta = pressureDelta,
                testDuration = testDuration,
                leakRate = leakRate,
                timestamp = nowUtc()
            )

            _testResult.value = result
            notificationProducer.emitNotification(NibpConfigNotification.LeakTestCompleted)
            logger.i { "Leak test completed - Delta: $pressureDelta mmHg, Rate: $leakRate mmHg/min" }

        } catch (e: CancellationException) {
            // Must stay ahead of the Exception catch, or a user stop would be reported as
            // LeakTestFailed. Catching it ends the job normally rather than rethrowing.
            logger.i { "Leak test was cancelled by the user." }
            notificationProducer.emitNotification(NibpConfigNotification.LeakTestWasCanceled)
        } catch (e: Exception) {
            notificationProducer.emitNotification(NibpConfigNotification.LeakTestFailed)
            logger.e(e) { "Error during leak test: ${e.message}" }
        } finally {
            // Cleanup runs NonCancellable so the suspending calls, including delay, still complete
            // after cancellation instead of throwing at once.
            withContext(NonCancellable) {
                setPressure(0)
                getModule()?.stopNibpCalibration_IoAF18A()
                delay(1000L)
                getModule()?.startNibpCalibration_IoAF18A()
                _nibpLeakTestState.value = NibpLeakTestState.IDLE
            }
        }
    }

    /**
     * Polls every 200 ms for up to 60 s. It succeeds only once pressure has stayed at or above the
     * target for 4 s without a break. It fails if no new high is seen for 5 s.
     */
    private suspend fun waitForPressureStabilization(targetPressure: Float): StabilizationResult {
        val maxInflationTime = 60_000L
        val stagnationTimeout = 5_000L
        val requiredStableDuration = 4_000L

        val startTime = nowUtc()
        var lastPressureIncreaseTime = startTime
        var lastReadPressure = 0f
        var maxPressureReached = 0f
        var timeEnteredStableRange = -1L

        logger.i { "Waiting for pressure stabilization, target: $targetPressure mmHg" }

        while (nowUtc() - startTime < maxInflationTime) {
            val currentPressure = readPressure.value.toFloat()

            if (currentPressure > maxPressureReached) {
                maxPressureReached = currentPressure
            }

            // lastReadPressure only moves upward, so a steady plateau counts as stagnation.
            // Because of this, stability must be confirmed within 5 s of the last rise, which
            // leaves 1 s of slack over the 4 s requirement.
            if (currentPressure > lastReadPressure) {
                lastPressureIncreaseTime = nowUtc()
                lastReadPressure = currentPressure
            }
            if (nowUtc() - lastPressureIncreaseTime > stagnationTimeout) {
                logger.w { "Inflation has stagnated. Pressure has not increased for ${stagnationTimeout}ms." }
                return StabilizationResult(stabilizedPressure = null, maxPressureReached = maxPressureReached)
            }

            if (currentPressure >= targetPressure) {
                if (timeEnteredStableRange == -1L) {
                    timeEnteredStableRange = nowUtc()
                }
                if (nowUtc() - timeEnteredStableRange >= requiredStableDuration) {
                    logger.i { "Pressure stabilized at $currentPressure mmHg." }
                    return StabilizationResult(stabilizedPressure = currentPressure, maxPressureReached = maxPressureReached)
                }
            } else {
                // Any dip below the target restarts the 4 s stability window.
                timeEnteredStableRange = -1L
            }

            delay(200)
        }

        logger.w { "Inflation failed to stabilize within the max safety time of ${maxInflationTime}ms." }
        return StabilizationResult(stabilizedPressure = null, maxPressureReached = maxPressureReached)
    }

    /**
     * Stops the currently running leak test and resets progress indicators.
     */
    fun stopLeakTest() {
        // Only cancels the job. The running job's finally block resets the state to IDLE after
        // releasing pressure.
        leakTestJob?.cancel()
        _progress.value = 0f
        _timeRemaining.value = 0
        logger.i { "Leak test stopped" }
    }

    /**
     * Updates the target pressure for the leak test.
     *
     * @param pressure The new target value
     */
    fun updateLeakTestTargetPressure(pressure: String) {
        // The value is not validated here; it is parsed only when a test starts.
        _targetPressure.update { pressure }
    }

    /**
     * Updates the duration for the measurement phase of the leak test.
     *
     * @param duration The new test duration in seconds
     */
    fun updateLeakTestDuration(duration: String) {
        _testDuration.update { duration }
    }
}
