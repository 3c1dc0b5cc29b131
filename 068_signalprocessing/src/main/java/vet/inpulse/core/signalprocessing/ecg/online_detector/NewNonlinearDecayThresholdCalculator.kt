/*
 * Adaptive detection threshold that rises toward a 30-peak moving average at each peak and
 * otherwise decays exponentially back to minThreshold. setNewThreshold restarts the decay clock
 * from the new level. Each decayThreshold call then advances one sample along that curve.
 * updatePeaksInterval rescales the curve's time constant.
 */
package vet.inpulse.core.signalprocessing.ecg.online_detector

import kotlinx.atomicfu.atomic
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import kotlin.math.exp

internal class NewNonlinearDecayThresholdCalculator(
    private val minThreshold: Float,
    private val minInterval: Int,
    private val maxInterval: Int,
) : ThresholdCalculator {
    override var currentThreshold = minThreshold
    var ratioTh = 0f
    var deltaTh = 0f
    private var decayStartThreshold = minThreshold
    private var currentTau = updateTimeConstant(null)
    private val decaySamplesCounter = atomic(0)
    val filter = MovingAverageFilter(30)

    /**
     * Tau is 50 times the interval, clamped to 50 times the interval bounds, and null gives the
     * slowest decay; for example, hrv 40 with bounds 20..100 gives 2000.
     */
    private fun updateTimeConstant(hrvInSamples: Float?): Float {
        val minimumTau = minInterval * 50f
        val maximumTau = maxInterval * 50f

        return hrvInSamples?.times(50f)?.coerceIn(minimumTau, maximumTau) ?: maximumTau
    }

    override fun updatePeaksInterval(hrvInSamples: Float) {
        currentTau = updateTimeConstant(hrvInSamples)
    }

    override fun setNewThreshold(peakValue: Float) {
        decaySamplesCounter.value = 0

        val signal = filter.addAndGetMean(peakValue)
        val ratio = signal / currentThreshold
        ratioTh = ratio
        val deltaThreshold  = ((currentThreshold - minThreshold) / currentThreshold).coerceAtLeast(0f)
        deltaTh = deltaThreshold

        // The increment factor falls linearly from 0.95 at 0 to 0 at 3. With threshold 10, min 5
        // and mean 20, ratio 2 times delta 0.5 gives a factor of about 0.63, so the threshold
        // rises to about 16.3. This step never lowers it.
        currentThreshold += incrementFunction.calculate(ratio * deltaThreshold) * (signal - currentThreshold).coerceAtLeast(0f)
        decayStartThreshold = currentThreshold
    }

    override fun decayThreshold() {
        val t = decaySamplesCounter.getAndIncrement()

        val x = if (t <= 5 * currentTau) {
            (decayStartThreshold - minThreshold).coerceAtLeast(0f) * exp((-t) / currentTau ) + minThreshold
        } else {
            minThreshold
        }
        currentThreshold = x
    }

    private val incrementFunction = CoercedLinearFunction(0f, 3f, 0f, 0.95f)
}
