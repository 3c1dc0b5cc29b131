/*
 * Models a quadratic a·x² + b·x + c with pointwise evaluation.
 */
package vet.inpulse.math

import kotlin.math.pow

data class SecondOrderPoly(
    val a: Double,
    val b: Double,
    val c: Double) {

    /**
     * Sums matching coefficients, e.g. (1,2,3) + (4,5,6) gives (5,7,9).
     */
    operator fun plus(other: SecondOrderPoly) = SecondOrderPoly(a = a + other.a, b = b + other.b, c = c+other.c)
    fun eval(x: Double) = a * x.pow(2) + b * x + c
}
