/*
 * Adaptive detection threshold that moves to each new peak, damping peaks that exceed the running
 * mean of the previous peaks, then decays exponentially toward minThreshold between peaks.
 * setNewThreshold resets the sample counter that decayThreshold advances, and updatePeaksInterval
 * resets the decay time constant.
 */
package vet.inpulse.core.signalprocessing.ecg.online_detector

import kotlinx.atomicfu.atomic
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import kotlin.math.exp

internal class NonlinearDecayThresholdCalculator(
    private val minThreshold: Float,
    private val minInterval: Int,
    private val maxInterval: Int,
) : ThresholdCalculator {
    override var currentThreshold = minThreshold
    private var lastThreshold = 0f
    private var currentTau = updateTimeConstant(null)

    private val filterPeaks = MovingAverageFilter(4)
    /**
     * Tau is 0.6 of the interval, clamped between 0.6 times minInterval and 0.3 times maxInterval;
     * coerceIn throws unless maxInterval is at least twice minInterval.
     */
    private fun updateTimeConstant(hrvInSamples: Float?): Float {
        val minimumTau = minInterval * 0.6f
        val maximumTau = maxInterval * 0.3f

        return hrvInSamples?.times(0.6f)?.coerceIn(minimumTau, maximumTau) ?: maximumTau
    }

    override fun updatePeaksInterval(hrvInSamples: Float) {
        currentTau = updateTimeConstant(hrvInSamples)
    }

    private val decaySamplesCounter = atomic(0)

    override fun setNewThreshold(peakValue: Float) {
        decaySamplesCounter.value = 0

        // The mean is read before the add, so it excludes the new peak. With mean 10 and peak 14,
        // the excess of 4 becomes 4 times e^-1, about 1.47, which gives 11.47.
        val peakAverage = filterPeaks.mean
        filterPeaks.add(peakValue)
        currentThreshold = if (filterPeaks.isBufferFull && peakValue > peakAverage) {
            // the peak is above the running average: the excess over the average is damped exponentially
            (peakValue - peakAverage)
                .coerceAtLeast(0f)
                .let { it * exp(-it / (peakAverage / 2.5f)) } + peakAverage
        } else {
            // otherwise the threshold is set to the current peak
            peakValue
        }
        lastThreshold = currentThreshold
    }

    override fun decayThreshold() {
        // The first call after a peak has t equal to 0 and returns lastThreshold; past 5 tau the
        // threshold holds at minThreshold.
        val t = decaySamplesCounter.getAndIncrement()
        currentThreshold =
            if (t <= 5 * currentTau) {
                (lastThreshold - minThreshold).coerceAtLeast(0f) * exp((-t) / currentTau) + minThreshold
            } else {
                minThreshold
            }
    }
}
