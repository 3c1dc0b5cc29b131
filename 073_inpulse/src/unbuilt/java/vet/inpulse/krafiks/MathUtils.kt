/*
 * Float helpers for bounds and angle conversion; both converters wrap the input into one positive
 * turn before scaling.
 */
package vet.inpulse.krafiks

import kotlin.math.sign

object MathUtils {
    const val PI_2 = Math.PI.toFloat() * 2

    inline fun min(a: Float, b: Float): Float = if (a < b) a else b

    inline fun max(a: Float, b: Float): Float = if (a > b) a else b

    /**
     * If min exceeds max the result is max; clamp(5, 0, 1) gives max(5, 0) = 5, then min(1, 5) =
     * 1.
     */
    fun clamp(value: Float, min: Float, max: Float): Float =
        this.min(max, this.max(value, min))

    // Wraps the angle into [0, 2π) before converting
    fun radToDegrees(rads: Float): Float {
        // For -π/2 the remainder is negative, so 2π is added to give 3π/2, which then floors to
        // 270 degrees.
        val rads02PI = ((rads % PI_2).let { if (it == 0f || it.sign == PI_2.sign) it else it + PI_2 }).let { if (it < 0) it + PI_2 else it }
        return Math.floor((rads02PI * 180.0f / Math.PI.toFloat()).toDouble()).toFloat()
    }

    // Wraps the angle into [0, 360) before converting
    fun degreesToRad(degrees: Float): Float = (degrees % 360f)
        .let { if (it == 0f || it.sign == 360f.sign) it else it + 360f }
        .let { if (it < 0) it + 360f else it } / 180f * Math.PI.toFloat()
}
