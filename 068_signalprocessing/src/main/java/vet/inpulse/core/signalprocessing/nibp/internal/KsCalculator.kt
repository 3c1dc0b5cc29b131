/*
 * Maps pMean onto the straight line through the two (x, y) limit points, clamping the result
 * between the limits' y values.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import kotlin.math.max
import kotlin.math.min

internal class KsCalculator(
    lowLimit: Pair<Float, Float>,
    highLimit: Pair<Float, Float>,
) {
    private val slope: Float =
        (highLimit.second - lowLimit.second) / (highLimit.first - lowLimit.first)
    private val intercept: Float = highLimit.second - slope * highLimit.first
    private val min: Float = min(lowLimit.second, highLimit.second)
    private val max: Float = max(lowLimit.second, highLimit.second)

    fun calculateKs(pMean: Float): Float {
        // Example: limits (50, 0.5) and (150, 0.7) give slope 0.002 and intercept 0.4, so 100
        // gives 0.6 and 200 is clamped to 0.7.
        return (slope * pMean + intercept).coerceIn(min, max)
    }
}
