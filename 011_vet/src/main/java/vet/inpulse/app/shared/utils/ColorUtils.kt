/*
 * Converts Compose colors to colormath RGB and then to HSL or HSV, where the colors can be
 * darkened, lightened or hue-shifted before going back through sRGB to Color. It also wraps the
 * packed ARGB int in ColorArgb.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.github.ajalt.colormath.model.HSL
import com.github.ajalt.colormath.model.HSV
import com.github.ajalt.colormath.model.RGB
import vet.inpulse.shared.utils.ColorArgb

fun Color.toRGB(): RGB = RGB.create(
    floatArrayOf(
        this.red,
        this.green,
        this.blue,
        this.alpha,
    )
)

fun HSV.toColor(): Color {
    val rgb = toSRGB()
    return Color(rgb.r, rgb.g, rgb.b, rgb.alpha)
}

fun HSL.toColor(): Color {
    val rgb = toSRGB()
    return Color(rgb.r, rgb.g, rgb.b, rgb.alpha)
}

/**
 * Lowers HSL lightness, clamped to 0..1, so darken(0.2) on a lightness of 0.1 gives 0.
 */
fun Color.darken(amount: Float): Color {
    val hsv = this.toRGB().toHSL()
    return hsv.copy(l = (hsv.l - amount).coerceIn(0f..1f)).toColor()
}

fun Color.lighten(amount: Float): Color {
    val hsv = this.toRGB().toHSL()
    return hsv.copy(l = (hsv.l + amount).coerceIn(0f..1f)).toColor()
}

/**
 * Rotates the hue with wraparound: hue 350 plus 20 gives 370 % 360 = 10.
 */
fun Color.hue(degrees: Int): Color {
    val hsv = this.toRGB().toHSV()
    val newHue = (hsv.h + degrees) % 360
    return hsv.copy(h = newHue).toColor()
}

fun Color.toColorArgb() = ColorArgb(this.toArgb())
