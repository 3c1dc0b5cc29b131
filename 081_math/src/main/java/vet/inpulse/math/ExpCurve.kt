/*
 * Evaluates the sum of two exponential terms plus a constant offset at x.
 */
package vet.inpulse.math

import kotlin.math.exp

public data class ExpCurve(
    val a: Double,
    val b: Double,
    val c: Double,
    val d: Double,
    val offset: Double = 0.0
): Curve {
    override fun eval(x: Double): Double = a * exp(b * x) + c * exp(d * x) + offset
}
