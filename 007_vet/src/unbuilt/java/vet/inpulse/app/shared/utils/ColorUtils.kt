/*
 * Adjusts Compose colors by converting to colormath RGB and then to HSL or HSV, changing one
 * component, and converting back through sRGB.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.github.ajalt.colormath.model.HSL
import com.github.ajalt.colormath.model.HSV
import com.github.ajalt.colormath.model.RGB
import vet.inpulse.shared.utils.ColorArgb

fun Color.toRGB() = RGB.create(floatArrayOf(red, green, blue, alpha))
fun HSV.toColor() = toSRGB().let { Color(it.r, it.g, it.b, it.alpha) }
fun HSL.toColor() = toSRGB().let { Color(it.r, it.g, it.b, it.alpha) }

/**
 * Lightness is clamped to 0..1, so darkening lightness 0.2 by 0.5 gives 0, which is black.
 */
fun Color.darken(amount: Float): Color {
    val hsl = toRGB().toHSL()
    return hsl.copy(l = (hsl.l - amount).coerceIn(0f..1f)).toColor()
}

/**
 * The result is clamped at 1, so any large amount gives white.
 */
fun Color.lighten(amount: Float): Color {
    val hsl = toRGB().toHSL()
    return hsl.copy(l = (hsl.l + amount).coerceIn(0f..1f)).toColor()
}

@Suppress("MagicNumber")
fun Color.hue(degrees: Int): Color {
    val hsv = toRGB().toHSV()
    // Hue wraps at 360, so 350 plus 20 gives 10.
    return hsv.copy(h = (hsv.h + degrees) % 360).toColor()
}

fun Color.toColorArgb() = ColorArgb(argb = toArgb())
