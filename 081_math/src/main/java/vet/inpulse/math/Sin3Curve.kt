/*
 * Evaluates the sum of three independent sine waves plus a constant offset, exposed through the
 * Curve interface.
 */
package vet.inpulse.math

import kotlin.math.sin

data class Sin3Curve(
    val a1: Double, val b1: Double, val c1: Double,
    val a2: Double, val b2: Double, val c2: Double,
    val a3: Double, val b3: Double, val c3: Double,
    val offset: Double
) : Curve {

    override fun eval(x: Double): Double {
        val y1 = a1 * sin(b1 * x + c1)
        val y2 = a2 * sin(b2 * x + c2)
        val y3 = a3 * sin(b3 * x + c3)
        // At x = 0 this gives a1·sin(c1) + a2·sin(c2) + a3·sin(c3) + offset.
        return y1 + y2 + y3 + offset
    }
}
