package vet.inpulse.core.signalprocessing.ecg.online_detector

import kotlin.ranges.coerceIn

/**
 * Represents a linear function of the form y = mx + c, where the output y is restricted to
 * a predefined range [[yMin], [yMax]].
 *
 * This class coerces the output of a linear equation to remain within the specified y-bounds,
 * ensuring that any out-of-range results are clipped to [yMin] or [yMax].
 *
 * @param xMin The minimum x-value for calculating the slope.
 * @param xMax The maximum x-value for calculating the slope.
 * @property yMin The lower bound of the y-value range.
 * @property yMax The upper bound of the y-value range.
 */
internal class CoercedLinearFunction(xMin: Float, xMax: Float, private val yMin: Float, private val yMax: Float) {
    /**
     * The slope is negative, so y falls from yMax at xMin to yMin at xMax. With (0, 3, 0, 0.95) it
     * is -0.95/3 ≈ -0.317. xMin equal to xMax divides by zero.
     */
    private val slope = (yMin - yMax) / (xMax - xMin)
    private val intercept = yMax - slope * xMin

    /**
     * coerceIn requires yMin <= yMax and throws otherwise. Inputs below xMin give yMax and inputs
     * above xMax give yMin.
     */
    fun calculate(x: Float): Float = (slope * x + intercept).coerceIn(yMin, yMax)
}
