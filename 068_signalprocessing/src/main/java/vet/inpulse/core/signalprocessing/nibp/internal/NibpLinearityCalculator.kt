/*
 * Measures how straight a deflation curve is. A window of the curve is shifted to start at zero
 * and given a least-squares slope. The summed absolute gap between the window and that line is the
 * linearity error, and calculateLinearityScore maps that error to a score from 0 to 1.
 * calculateAlfaUsingSimpleDiff estimates the slope separately, from the middle third of the curve.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.signalprocessing.math_utils.indicesAsDouble
import vet.inpulse.math.leastSquaresFit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

internal object NibpLinearityCalculator {

    /**
     * Takes the half-open window [offsetLeft, size - offsetRight) and subtracts its first sample
     * so it starts at zero. leastSquaresFit then gives the slope that serves as the ideal line. If
     * offsetLeft plus offsetRight exceeds the array size, subList throws.
     */
    fun calculateBestFittingAlfa(deflation: FloatArray,
                                 offsetLeft: Int,
                                 offsetRight: Int) = deflation.asList()
        .subList(offsetLeft, deflation.size - offsetRight)
        .asSequence().map { it.toDouble() - deflation[offsetLeft] }
        .let { deflationCrossingZero ->
            leastSquaresFit(
                deflation.indicesAsDouble(),
                deflationCrossingZero
            )
        }

    /**
     * Averages the step between neighbouring samples over the middle third of the curve. With 9
     * samples it averages the steps ending at indices 3, 4 and 5. With an empty array the loop
     * never runs and the result is 0/0, which is NaN.
     */
    fun calculateAlfaUsingSimpleDiff(deflation: FloatArray): Double {
        var sum = 0.0
        val start = deflation.size / 3
        val end = 2 * deflation.size / 3

        var counter = 0
        for (i in start until end) {
            sum += deflation[i] - deflation[i - 1]
            counter++
        }
        return sum / counter
    }

    fun calculateLinearityError(deflation: FloatArray,
                                offsetLeft: Int = 2000,
                                offsetRight: Int = 3000): LinearityError {
        val alfa: Double = calculateBestFittingAlfa(deflation, offsetLeft, offsetRight)
        val error: Double = deflation.asList()
            .subList(offsetLeft, deflation.size - offsetRight)
            .asSequence()
            .mapIndexed { index: Int, realValue: Float ->
                val idealValue = index * alfa
                val deflationValueAdjustingZero = realValue - deflation[offsetLeft]
                abs(deflationValueAdjustingZero - idealValue)
            }
            .sum()

        return LinearityError(
            error = error,
            idealAlfa = alfa
        )
    }

    /**
     * Worked case: an error of 13,750 gives an argument of 6,250 / 12,500 * PI/2 = PI/4, so the
     * score is about 0.707.
     */
    fun calculateLinearityScore(error: Double): Double {
        val higherThreshold = 7_500
        val lowerThreshold = 20_000
        return when {
            error < higherThreshold -> 1.0
            // The argument runs from 0 at 7,500 up to PI/2 at 20,000. The score therefore
            // falls from 1 at the lower edge towards 0 just below 20,000. From 20,000
            // upward it is 0.
            error < lowerThreshold -> cos((error - higherThreshold) / (lowerThreshold - higherThreshold) * PI / 2)
            else -> 0.0
        }
    }

    data class LinearityError(val error: Double, val idealAlfa: Double)


}
