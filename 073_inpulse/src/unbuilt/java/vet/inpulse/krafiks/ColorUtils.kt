package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor

object ColorUtils {
    /**
     * Converts HSV to RGB color. H in [0, 2 * PI], S and V in [0, 1].
     *
     * @param hue        the HSV hue
     * @param saturation the HSV saturation
     * @param value      the HSV value
     */
    fun hsvToRgb(hue: Float, saturation: Float, value: Float): Float3 {
        val h = hue.mod(2 * PI.toFloat())
        val s = MathUtils.clamp(saturation, 0f, 1f)
        val v = MathUtils.clamp(value, 0f, 1f)
        val hDegree = floor(h * 180f / PI)
        // Sector of 60 degrees selecting which channel gets c and which gets x.
        val sexant = (hDegree.toInt() / 60).mod(6)
        val c = v * s
        // Intermediate component of the standard HSV conversion, scaled by distance from the
        // sextant's midpoint.
        val x = c * (1f - abs((hDegree / 60f).mod(2f) - 1f).toFloat())
        val m = v - c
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
