/*
 * Samples a Curve at evenly spaced x values, either across a fixed range or until a caller
 * predicate says stop.
 */
package vet.inpulse.math

import kotlin.math.floor

object Curves {
    fun generateCurve(startX: Double, endX: Double, step: Double, curve: Curve): DoubleArray {
        // Counts both endpoints: start 0, end 1, step 0.25 gives floor(4)+1 = 5 samples.
        val size = floor((endX - startX) / step).toInt()+1
        val output = DoubleArray(size)
        for (idx in 0..<size) {
            val x = startX + idx * step
            val y = curve.eval(x)
            output[idx] = y
        }
        return output
    }

    fun generateUntil(
        startX: Double,
        step: Double,
        curve: Curve,
        predicate: (x: Double, y: Double) -> Boolean
    ): DoubleArray {
        val output = mutableListOf<Double>()
        var x = startX
        while (true) {
            val y = curve.eval(x)
            // The y that meets the predicate is left out of the output.
            if (predicate(x, y)) break
            else output.add(y)
            x += step
        }
        return output.toDoubleArray()
    }
}
