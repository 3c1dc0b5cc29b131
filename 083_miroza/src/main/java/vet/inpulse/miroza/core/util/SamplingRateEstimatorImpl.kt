package vet.inpulse.miroza.core.util

import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.flow.MutableStateFlow

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * An implementation of [SamplingRateEstimator] that estimates the sampling rate based on
 * incoming frames containing samples.
 *
 * @param minimumSampleSize The minimum number of samples required to trigger an estimation.
 * @param minimumDifferenceToUpdate The minimum difference from the current estimate required otherwise the estimate value update is skipped.
 * @param updateTimeLimit The time limit from the last estimation to wait before allowing the next estimation.
 * @param clock A [TimeSource] used to keep track of elapsed time.
 */
internal class SamplingRateEstimatorImpl(
    private val minimumSampleSize: Int = 5000,
    private val minimumDifferenceToUpdate: Double = 1.0,
    private val updateTimeLimit: Duration = 10.toDuration(DurationUnit.SECONDS),
    private val clock: TimeSource = TimeSource.Monotonic,
) : SamplingRateEstimator {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    private var totalSamples: Long = 0

    private var firstSampleTimestamp: TimeMark? = null
    private var lastEstimationTimestamp: TimeMark? = null

    override val estimatedSamplingRate: MutableStateFlow<SamplingRateEstimate?> =
        MutableStateFlow(null)

    private var lastSampleId: Int = -1

    /**
     * Updates the estimator with a new sample event.
     *
     * @param idOfFirstSample The identifier of the first sample in this sample event.
     * @param numSamples The number of samples in this sample event.
     */
    override fun update(idOfFirstSample: Int, numSamples: Int) {
        if (numSamples == 0) return

        val timestamp = clock.markNow()
        // The first event only sets the time origin and the last id. Its samples are not added to
        // totalSamples, so the rate counts only the samples that arrive after this mark.
        if (firstSampleTimestamp == null || lastSampleId < 0) {
            firstSampleTimestamp = timestamp
            lastSampleId = calculateLastSampleId(idOfFirstSample, numSamples)
        } else {
            // The new sample id should be larger than the previous one
            if (idOfFirstSample <= lastSampleId) {
                logger.d { "sample id $idOfFirstSample is smaller than $numSamples: estimator cannot calculate gaps" }
                reset()
                return
            }
            // Calculate how many samples are missing between the last received sample and the current one
            val gap = idOfFirstSample - lastSampleId - 1

            totalSamples += (numSamples + gap)

            lastSampleId = calculateLastSampleId(idOfFirstSample, numSamples)

            // An estimate needs more than minimumSampleSize counted samples. It also needs
            // updateTimeLimit to have passed since the last published estimate, or no estimate
            // published yet.
            if (shouldEstimate()) {
                val totalElapsedTime = firstSampleTimestamp?.elapsedNow() ?: return

                // With no published estimate, the comparison is made against 0, so the first
                // estimate is almost always published.
                val previousEstimate = estimatedSamplingRate.value?.estimateValue ?: 0f
                // For example, 6000 samples over 3 s of elapsed time gives 2000 Hz.
                val estimate = estimateFs(totalElapsedTime)

                val difference = abs(estimate - previousEstimate)
                // A skipped update leaves lastEstimationTimestamp unchanged, so later events can
                // try again without waiting another updateTimeLimit.
                if (difference < minimumDifferenceToUpdate) {
                    return
                }

                // The monotonic clock measures intervals, while the estimate is stamped with
                // wall-clock epoch milliseconds.
                estimatedSamplingRate.value = SamplingRateEstimate(
                    estimateValue = estimate.toFloat(),
                    estimateEpoch = Clock.System.now().toEpochMilliseconds(),
                )
                // Remember when the last successful estimation happened
                lastEstimationTimestamp = clock.markNow()
            }
        }
    }

    /**
     * Resets the estimator, clearing the total sample count, timestamps, and estimated sampling rate.
     */
    override fun reset() {
        totalSamples = 0
        firstSampleTimestamp = null
        lastEstimationTimestamp = null
        estimatedSamplingRate.value = null
        lastSampleId = -1
    }

    /**
     * Determines whether an estimation should be triggered based on the current sample size
     * and the elapsed time since the last estimation.
     *
     * @return `true` if an estimation should be triggered, `false` otherwise.
     */
    private fun shouldEstimate() = (
        (
            lastEstimationTimestamp?.let { it.elapsedNow() > updateTimeLimit } ?: true
            ) && totalSamples > minimumSampleSize
        )

    /**
     * Calculates the sampling rate based on the total sample count and elapsed time.
     *
     * @param totalElapsedTime The total time elapsed since the first sample was received.
     * @return The sampling rate in samples per second.
     */
    private fun estimateFs(
        totalElapsedTime: Duration,
    ): Double = totalSamples / totalElapsedTime.toDouble(DurationUnit.SECONDS)

    /**
     * Calculates the lastSampleId for the current sample event.
     *
     * @param idOfFirstSample The identifier of the first sample in this sample event.
     * @param numSamples The number of samples in this sample event.
     * @return The last id in receiving the `numSamples` samples starting from id `idOfFirstSample`.
     */
    private fun calculateLastSampleId(
        idOfFirstSample: Int,
        numSamples: Int,
    ) = idOfFirstSample + numSamples - 1
}
