/*
 * Converts a color given as a hue in radians plus saturation and value into an RGB Float3 whose
 * components stay within [0, 1].
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor

object ColorUtils {

    fun hsvToRgb(hue: Float, saturation: Float, value: Float): Float3 {
        val v = MathUtils.clamp(value, 0f, 1f)
        val s = MathUtils.clamp(saturation, 0f, 1f)
        // Wrap the hue (in radians) into [0, 2π)
        val h = hue.mod(PIf * 2).let { if (it < 0f) it + PIf * 2 else it }
        // Whole degrees choose the 60-degree sector and drive the ramp x. For example, h = π/2
        // gives 90, which is sector 1, and x = c·(1 − |1.5 − 1|) = c/2.
        val hueDegrees = floor(h * 180f / PI)
        val sexant = (hueDegrees.toInt() / 60).mod(6)
        val c = v * s
        val x = c * (1f - abs((hueDegrees / 60f).mod(2.0) - 1f).toFloat())
        val m = v - c
        // Each sector places v = c + m in one channel and the floor m in another.
        return when (sexant) {
            0 -> Float3(c + m, x + m, m)
            1 -> Float3(x + m, c + m, m)
            2 -> Float3(m, c + m, x + m)
            3 -> Float3(m, x + m, c + m)
            4 -> Float3(x + m, m, c + m)
            else -> Float3(c + m, m, x + m)
        }
    }

}
