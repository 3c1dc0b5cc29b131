/*
 * Builds the quality scores for one oscillometric measurement. calculateScores derives a linearity
 * score from the deflation curve and a correlation score from the rough envelope against a
 * theoretical envelope. It passes the caller's systolic flag through unchanged. A single
 * correlation calculator, built from samplingFrequency, serves every call.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.models.record_data.NibpMeasurementScores
import vet.inpulse.core.models.record_data.NibpOscillometryData
import kotlin.math.exp

internal class NibpMeasurementScoreCalculator(val samplingFrequency: Int) {

    private val trustIndexCalculationA = 4
    /**
     * B is -300, so the trust index is 400 times the correlation minus 300. It reaches 0 at a
     * correlation of 0.75 and 100 at 1.0.
     */
    private val trustIndexCalculationB = -75 * trustIndexCalculationA

    private val correlationCalculator = NibpCorrelationCalculator(samplingFrequency)
    /**
     * The same step goes to both the correlation and adjustCorrelationScore, so both work on the
     * same index spacing.
     */
    private val correlationStep = 100

    fun calculateScores(
        data: NibpOscillometryData,
        systolicOutOfBounds: Boolean? = null
    ): NibpMeasurementScores {
        val linearityScore = calculateLinearityScore(data)

        return NibpMeasurementScores(
            linearityScore = linearityScore,
            systolicOutOfBounds = systolicOutOfBounds,
            correlationScore = calculateCorrelationScore(data),
        )
    }

    /**
     * How well the envelope matches the theoretical one (slope 6, as for the mean pressure), from
     * the highest correlation peak and the second highest; null when the correlation fails.
     */
    private fun calculateCorrelationScore(data: NibpOscillometryData): Double? {
        val envelope = data.roughEnvelope
        val result = correlationCalculator.calculateCorrelationWithTheoreticalEnvelope(
            envelope, slope = 6f, leftIndex = 0, rightIndex = envelope.size, correlationStep = correlationStep
        ) as? CorrelationResult.Success ?: return null
        val signal = result.correlationSignal
        // The second highest local maximum, the first and last values included
        val second = signal.indices.filter { i ->
            i != result.indexMax && signal[i] >= (signal.getOrNull(i - 1) ?: Double.NEGATIVE_INFINITY) &&
                signal[i] >= (signal.getOrNull(i + 1) ?: Double.NEGATIVE_INFINITY)
        }.maxByOrNull { signal[it] }
        // If no other local maximum exists, the second peak counts as value 0.0 at the main peak's
        // own index. For the signal [0.2, 0.9, 0.3, 0.5] with its maximum at 1, the second peak is
        // index 3.
        return correlationCalculator.adjustCorrelationScore(
            signal[result.indexMax], result.indexMax,
            second?.let { signal[it] } ?: 0.0, second ?: result.indexMax, correlationStep
        )
    }

    private fun calculateLinearityScore(data: NibpOscillometryData): Double {
        val deflation = data.deflation
        // The same offset trims both ends, so only the middle third is judged. With 9,000 samples,
        // that is samples 3,000 to 5,999.
        val linearityOffset = deflation.size / 3
        val linearityError = NibpLinearityCalculator.calculateLinearityError(
            deflation = deflation,
            offsetLeft = linearityOffset,
            offsetRight = linearityOffset
        )
        return NibpLinearityCalculator.calculateLinearityScore(linearityError.error)
    }

    private fun pulseScore(rsd: Float): Double = exp(-rsd)
        .toDouble()

    /**
     * Example: a correlation of 0.8 gives 320 - 300 = 20. The result is clamped to 0 through 100.
     */
    private fun calculateTrustIndex(maxCorrelation: Float): Int {
        val trustIndex = trustIndexCalculationA * (maxCorrelation * 100) + trustIndexCalculationB
        return when {
            trustIndex < 0 -> 0F
            trustIndex > 100 -> 100F
            else -> trustIndex
        }.toInt()
    }
}
