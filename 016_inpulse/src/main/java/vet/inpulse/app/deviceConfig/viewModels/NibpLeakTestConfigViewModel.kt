package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.CancellationException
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

class NibpLeakTestConfigViewModel(
    deviceMac: String,
    notificationProducer:
        NotificationProducer<NibpConfigNotification> =
        DefaultNotificationProducer<NibpConfigNotification>(),
) : BaseNibpConfigViewModel(
        deviceMac = deviceMac,
        notificationProducer = notificationProducer,
    ) {
    private var leakTestJob: Job? = null

    private val _targetPressure = MutableStateFlow("250")
    val targetPressure: StateFlow<String> = _targetPressure.asStateFlow()

    private val _testDuration = MutableStateFlow("30")
    val testDuration: StateFlow<String> = _testDuration.asStateFlow()

    private val _nibpLeakTestState =
        MutableStateFlow(NibpLeakTestState.IDLE)
    val nibpLeakTestState: StateFlow<NibpLeakTestState> =
        _nibpLeakTestState.asStateFlow()

    private val _testResult = MutableStateFlow<NibpLeakTestResult?>(null)
    val testResult: StateFlow<NibpLeakTestResult?> =
        _testResult.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _timeRemaining = MutableStateFlow(0)
    val timeRemaining: StateFlow<Int> = _timeRemaining.asStateFlow()

    fun startLeakTest() {
        val previousJob = leakTestJob // 1. Get the current job
        // The previous job is cancelled and joined inside the new coroutine, so its NonCancellable
        // cleanup (deflate, calibration restart, state back to IDLE) finishes before the new run
        // sets PRESSURIZING; otherwise the old finally could reset state or pressure mid-run.
        leakTestJob = screenModelScope.launch {
            // 2. Let any earlier run finish its cleanup, then run the test.
            previousJob?.cancelAndJoin()
            performLeakTest()
        }
    }

    internal suspend fun performLeakTest() {
        try {
            _nibpLeakTestState.update {
                NibpLeakTestState.PRESSURIZING
            }
            _testResult.update { null }
            _progress.update { 0f }
            // 1. Parse the target pressure for stabilization (mmHg).
            val userTargetPressure = _targetPressure.value.replace(',', '.').toFloatOrNull() ?: 0f
            // 2. Calculate a safety threshold to stop inflation, scaled to the target.
            val thresholdPressure = when {
                // Bands are inclusive at their upper bound: 50 uses 10%, 150 uses 8%, 250 uses 7%,
                // anything above uses 6%. Unparseable input becomes 0, so the threshold is 0 too.
                userTargetPressure <= 50f -> userTargetPressure * 1.10f
                userTargetPressure <= 150f -> userTargetPressure * 1.08f
                userTargetPressure <= 250f -> userTargetPressure * 1.07f
                else -> userTargetPressure * 1.06f
            }

            // Inflation is commanded to a threshold above the target so the stabilization check
            // can see pressure at or above the target. Example: target 250 gives 267.5, sent as
            // 267.
            setPressure(thresholdPressure.toInt().toShort())
            // 1. Wait until the pressure meets the criteria for being "stable".
            _nibpLeakTestState.update { NibpLeakTestState.STABILIZING }
            // A null stabilizedPressure means failure; maxPressureReached decides which
            // notification explains it.
            val stabilizationResult = waitForPressureStabilization(userTargetPressure)

            val initialPressure =
                stabilizationResult.stabilizedPressure ?: run {
                    // Check if the stabilization failed because it never reached the target.
                    if (stabilizationResult.maxPressureReached >=
                        userTargetPressure
                    ) {
                        logger.w {
                            "Reached target pressure but was not stable."
                        }
                        notificationProducer.emitNotification(
                            NibpConfigNotification
                                .LeakTestFailedToStabilizeTargetPressure,
                        )
                    } else {
                        logger.w {
                            "Failed to reach target pressure"
                        }
                        notificationProducer.emitNotification(
                            NibpConfigNotification.LeakTestFailedToReachTargetPressure,
                        )
                        // Only the not-reached path restarts calibration here; the finally block
                        // restarts it again afterwards.
                        module?.stopNibpCalibration()
                        delay(1000)
                        module?.startNibpCalibration()
                    }
                    // This return still runs the finally block, so the cuff is deflated and state
                    // returns to IDLE on both failure paths.
                    return // Exit the procedure
                }

            val initialTime = nowUtc()

            logger.i {
                "Leak test started - Initial pressure: $initialPressure mmHg"
            }

            // 3. Monitor pressure drop over the test duration
            _nibpLeakTestState.update { NibpLeakTestState.MEASURING }
            val testDurationSeconds =
                _testDuration.value.toIntOrNull() ?: 0

            // With a duration of 0 or unparseable text the loop is skipped, so progress is never
            // divided by zero here.
            for (i in 0 until testDurationSeconds) {
                delay(1000)
                _timeRemaining.update { testDurationSeconds - i - 1 }
                _progress.update { (i + 1).toFloat() / testDurationSeconds }
            }

            // 4. Analyze the results
            val finalPressure = readPressure.value

            val pressureDrop = initialPressure - finalPressure
            val testTime = nowUtc()
            // Elapsed time is measured from the clock rather than taken from the loop count, so it
            // includes loop and delay overhead. If nowUtc returns milliseconds, 30 s and a 6 mmHg
            // drop give 12 mmHg/min.
            val elapsedTimeSeconds =
                (testTime - initialTime) / 1000f
            // A zero duration can make elapsed time near zero, giving a very large or infinite
            // rate.
            val finalLeakRatePerMinute =
                (pressureDrop / elapsedTimeSeconds) * 60f

            val result =
                NibpLeakTestResult(
                    initialPressure = initialPressure,
                    finalPressure = finalPressure,
                    pressureDelta = pressureDrop,
                    testDuration = testDurationSeconds,
                    leakRate = finalLeakRatePerMinute,
                    timestamp = nowUtc(),
                )

            _testResult.update { result }
            notificationProducer.emitNotification(
                NibpConfigNotification.LeakTestCompleted,
            )
            logger.i {
                "Leak test completed - Delta: $pressureDrop mmHg, Rate: $finalLeakRatePerMinute mmHg/min"
            }
        } catch (e: CancellationException) {
            // This block is only for job cancellation.
            logger.i { "Leak test was cancelled by the user." }
            notificationProducer.emitNotification(NibpConfigNotification.LeakTestWasCanceled)

        } catch (e: Exception) {
            // This block handles all other genuine errors and failures.
            notificationProducer.emitNotification(NibpConfigNotification.LeakTestFailed)
            logger.e(e) {
                "Error during leak test: ${e.message}"
            }
        } finally {
            // This finally block executes in ALL scenarios, ensuring cleanup.
            withContext(NonCancellable) { // Ensure deflate and cleanup can run even if the job is cancelled.
                setPressure(0)
                module?.stopNibpCalibration()
                delay(1000)
                module?.startNibpCalibration()
                _nibpLeakTestState.update { NibpLeakTestState.IDLE }
            }
        }
    }

    private data class StabilizationResult(
        val stabilizedPressure: Float?,
        val maxPressureReached: Float,
    )

    /**
     * Waits for the pressure to reach the target and stay at or above it.
     * It uses a multi-layered timeout strategy to prevent infinite waiting if hardware
     * fails to reach the target pressure or cannot hold it.
     *
     * The method is considered "stabilized" only if the pressure remains at or above the target for a
     * continuous duration, proving the cuff is holding pressure.
     *
     * @param targetPressure The ideal pressure to aim for, in mmHg.
     * @return A [StabilizationResult] containing:
     * - `stabilizedPressure`: The stable pressure, or null if stabilization failed.
     * - `maxPressureReached`: The highest pressure reached before the process ended, for use in error reporting.
     */
    private suspend fun waitForPressureStabilization(targetPressure: Float): StabilizationResult {
        // --- Configuration ---
        val maxInflationTime = 60000L // 60s absolute max safety timeout.
        /**
         * Stagnation is timed from the last reading that exceeded the previous highest, so a
         * pressure holding flat above the target for over 5 s also ends as a failure, before the 4
         * s stable window can succeed only if it lasts that long.
         */
        val stagnationTimeout = 5000L // Abort if pressure doesn't rise for this duration.
        val requiredStableDuration = 4000L // Must hold pressure at or above the target for 4s to confirm stability.

        // --- Tracking variables ---
        val startTime = nowUtc()
        var lastPressureIncreaseTime = startTime
        /**
         * Starts at 0, so the first positive reading always counts as an increase.
         */
        var lastReadPressure = 0f
        var maxPressureReached = 0f
        /**
         * -1 marks that pressure is currently below the target.
         */
        var timeEnteredStableRange = -1L

        logger.i { "Waiting for pressure stabilization, target: $targetPressure mmHg" }

        while (nowUtc() - startTime < maxInflationTime) {
            val currentPressure = readPressure.value
            if (currentPressure > maxPressureReached) {
                maxPressureReached = currentPressure
            }

            // --- Stagnation Check ---
            if (currentPressure > lastReadPressure) {
                lastPressureIncreaseTime = nowUtc()
                lastReadPressure = currentPressure
            }

            // Checked before the stability test, so a stagnation timeout wins over success on the
            // same iteration.
            if (nowUtc() - lastPressureIncreaseTime > stagnationTimeout) {
                logger.w { "Inflation has stagnated. Pressure has not increased for ${stagnationTimeout}ms." }
                // Return the highest pressure reached for debugging purposes.
                return StabilizationResult(null, maxPressureReached)
            }

            // --- Target and Stability Check ---
            if (currentPressure >= targetPressure) {
                if (timeEnteredStableRange == -1L) {
                    timeEnteredStableRange = nowUtc() // Started the stability timer.
                }

                if (nowUtc() - timeEnteredStableRange >= requiredStableDuration) {
                    logger.i { "Pressure stabilized at $currentPressure mmHg." }
                    return StabilizationResult(currentPressure, maxPressureReached) // SUCCESS
                }
            } else {
                // Any dip below target restarts the 4 s stability window from scratch.
                timeEnteredStableRange = -1L
            }

            // Polls about five times a second; readPressure is read as its latest value each pass.
            delay(200)
        }

        // If the 60s safety timeout is reached, stabilization has failed.
        logger.w { "Inflation failed to stabilize within the max safety time of ${maxInflationTime}ms." }
        return StabilizationResult(null, maxPressureReached)
    }

    /**
     * Cancelling triggers the job's own cleanup and state reset; progress and time are cleared
     * here immediately, and IDLE is set later by that cleanup.
     */
    fun stopLeakTest() {
        leakTestJob?.cancel()
        _progress.update { 0f }
        _timeRemaining.update { 0 }
        logger.i { "Leak test stopped" }
    }

    fun updateLeakTestTargetPressure(pressure: String) {
        _targetPressure.update { pressure }
    }

    fun updateLeakTestDuration(duration: String) {
        _testDuration.update { duration }
    }
}
