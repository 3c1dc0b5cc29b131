package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.models.record_data.NibpMeasurementScores
import vet.inpulse.core.models.record_data.NibpOscillometryData
import kotlin.math.exp

internal class NibpMeasurementScoreCalculator(val samplingFrequency: Int) {

    private val trustIndexCalculationA = 4
    /**
     * B = -300, so the index is 400 * correlation - 300. A correlation of 0.75 gives 0 and 1.0
     * gives 100, and results outside that range are clamped.
     */
    private val trustIndexCalculationB = -75 * trustIndexCalculationA

    fun calculateScores(
        data: NibpOscillometryData,
        systolicOutOfBounds: Boolean? = null
    ): NibpMeasurementScores {
        val linearityScore = calculateLinearityScore(data)

        return NibpMeasurementScores(
            linearityScore = linearityScore,
            systolicOutOfBounds = systolicOutOfBounds
        )
    }

    private fun calculateLinearityScore(data: NibpOscillometryData): Double {
        val deflation = data.deflation
        // Cutting a third from each side leaves only the middle third of the deflation for the
        // linearity error.
        val linearityOffset = deflation.size / 3
        val linearityError = NibpLinearityCalculator.calculateLinearityError(
            deflation = deflation,
            offsetLeft = linearityOffset,
            offsetRight = linearityOffset
        )
        return NibpLinearityCalculator.calculateLinearityScore(linearityError.error)
    }

    /**
     * An rsd of 0 gives 1. The score falls toward 0 as the peak spacing becomes more irregular.
     */
    private fun pulseScore(rsd: Float): Double = exp(-rsd)
        .toFloat().toDouble()

    private fun calculateTrustIndex(maxCorrelation: Float): Int {
        val trustIndex = trustIndexCalculationA * (maxCorrelation * 100) + trustIndexCalculationB
        return when {
            trustIndex < 0 -> 0F
            trustIndex > 100 -> 100F
            else -> trustIndex
        }.toInt()
    }
}
