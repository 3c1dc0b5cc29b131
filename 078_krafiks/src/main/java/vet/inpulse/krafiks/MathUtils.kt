/*
 * Float helpers for min, max, clamping and converting angles between radians and degrees after
 * folding them into a single positive turn.
 */
package vet.inpulse.krafiks

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sign

object MathUtils {
    const val PI_2 = (PI * 2).toFloat()
    inline fun min(a: Float, b: Float): Float {
        if (a < b) {
            return a
        }
        return b
    }

    inline fun max(a: Float, b: Float): Float {
        if (a > b) {
            return a
        }
        return b
    }

    fun clamp(value: Float, min: Float, max: Float): Float {
        // If min exceeds max, the result is max.
        return min(max, max(value, min))
    }

    fun radToDegrees(rads: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so a negative input leaves a negative
        // remainder; the following steps add one full turn to it.
        var normalizedRad = rads % PI_2
        if (normalizedRad != 0f && normalizedRad.sign != PI_2.sign) {
            normalizedRad += PI_2
        }
        if (normalizedRad < 0) normalizedRad += PI_2

        // The result is floored to a whole degree.
        return floor(normalizedRad * 180 / PI.toFloat())
    }

    fun degreesToRad(degrees: Float): Float {
        var normalizedDeg = degrees % 360f
        if (normalizedDeg != 0f && normalizedDeg.sign != 360f.sign) {
            normalizedDeg += 360f
        }
        if (normalizedDeg < 0) normalizedDeg += 360
        // For example, -90 leaves remainder -90, which becomes 270 and then about 4.712 radians.
        return normalizedDeg / 180 * PI.toFloat()
    }

}
