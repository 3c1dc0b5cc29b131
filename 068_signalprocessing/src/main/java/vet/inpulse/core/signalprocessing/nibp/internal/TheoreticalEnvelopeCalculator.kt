/*
 * Generates a theoretical pressure-pulse envelope: a three-piece exponential curve sampled every
 * 1/samplingFrequency seconds from 0 up to 2*deltaP/slope, shifted so its first sample is zero.
 * The time grid lives in one list that each call clears and refills.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import kotlin.math.exp

class TheoreticalEnvelopeCalculator(samplingFrequency: Int) {
    private val step = 1.0f / samplingFrequency
    private val deltaP = 30
    private val timeArray = ArrayList<Float>((deltaP * 2 * samplingFrequency / 3f).toInt()) // upper bound on array size

    fun generateTheoreticalEnvelope(slope: Float, a: Float = -0.3f, b: Float = -0.3f): FloatArray {
        // Example: slope 30 gives t1 = 0.5, t2 = 1.5 and tMax = 2, so at 100 Hz the curve has
        // about 200 samples.
        val t1 = deltaP / (2 * slope)
        val t2 = 3 * deltaP / (2 * slope)
        val tMax = 2 * deltaP / slope
        repopulate(timeArray, tMax)
        // This is the first piece's value at t = 0. Subtracting it from every sample makes the
        // curve start at zero.
        val normalizeConstant = firstPart(a, t1, t2, 0f)
        return FloatArray(timeArray.size) { i ->
            val t = timeArray[i]
            when {
                t < t1 -> firstPart(a, t1, t2, t) - normalizeConstant
                t < t2 -> secondPart(a, b, t1, t2, t) - normalizeConstant
                else -> thirdPart(a, b, t1, t2, t) - normalizeConstant
            }
        }
    }

    private fun repopulate(array: MutableList<Float>, tMax: Float) {
        array.clear()
        var x = 0f
        while (x < tMax) {
            array.add(x)
            x += step
        }
    }

    private fun firstPart(a: Float, t1: Float, t2: Float, t: Float) =
        exp(a * (t1 - t)) - exp(a * (t2 - t))

    private fun secondPart(a: Float, b: Float, t1: Float, t2: Float, t: Float) =
        1 + a / b * (1 - exp(-b * (t1 - t))) - exp(a * (t2 - t))

    private fun thirdPart(a: Float, b: Float, t1: Float, t2: Float, t: Float) =
        a / b * (1 - exp(-b * (t1 - t))) - a / b * (1 - exp(-b * (t2 - t)))
}
