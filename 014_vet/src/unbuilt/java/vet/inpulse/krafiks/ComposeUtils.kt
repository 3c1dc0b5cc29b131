/*
 * Converts Compose colors and offsets to and from kotlin-math vectors, and tests whether points or
 * rectangles fall within a Camera's view. Color conversions go through Compose's color-space
 * connector, and Offset conversions unpack the packed bits directly. The Rect test multiplies both
 * corners by vp and checks that the results overlap the range -1 to 1 on each axis.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.colorspace.connect
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import kotlin.math.max
import kotlin.math.min

fun Float4.toColor(): Color {
    return Color(x, y, z, w)
}

fun Color.toFloat4(): Float4 {
    return Float4(red, green, blue, alpha)
}

fun Color.toColorSpace(colorSpace: ColorSpace): Float4 {
    val original = this.toFloat4().toFloatArray()
    val connector = this.colorSpace.connect(colorSpace)
    val out = connector.transform(original)
    return Float4(out[0], out[1], out[2], out[3])
}

fun Color.toLinearSrgb(): Float4 {
    return this.toColorSpace(ColorSpaces.LinearSrgb)
}

fun Offset.toFloat2(): Float2 {
    // The packed value holds x's float bits in its upper 32 bits and y's in its lower 32, so
    // shifting and masking recover each coordinate.
    val x = this.packedValue shr 32
    val y = this.packedValue and 0xFFFFFFFF
    return Float2(Float.fromBits(x.toInt()), Float.fromBits(y.toInt()))
}

fun Offset.toFloat4(): Float4 {
    val x = this.packedValue shr 32
    val y = this.packedValue and 0xFFFFFFFF
    return Float4(Float.fromBits(x.toInt()), Float.fromBits(y.toInt()), 0F, 1F)
}

fun Camera.isInView(offset: Offset): Boolean {
    return isInView(offset.toFloat2())
}

fun Camera.isInView(rect: Rect): Boolean {
    val topLeftProjected: Float4 = vp * rect.topLeft.toFloat4()
    val bottomRightProjected: Float4 = vp * rect.bottomRight.toFloat4()

    var inWidth = true
    var inHeight = true
    run {
        val minView = -1F
        val maxView = 1F
        val minX = min(topLeftProjected.x, bottomRightProjected.x)
        val maxX = max(topLeftProjected.x, bottomRightProjected.x)
        // The overlap is the length of the span after clamping it to -1..1, floored at zero. For
        // example, minX -3 and maxX 0.5 give 0.5 - (-1) = 1.5, which is in view. minX 2 and maxX 3
        // give 0, and a span that only touches an edge also gives 0.
        val overlap = 0F.coerceAtLeast(maxX.coerceAtMost(maxView) - minX.coerceAtLeast(minView))
        inWidth = overlap > 0F
    }
    run {
        val minView = -1F
        val maxView = 1F
        val minY = min(topLeftProjected.y, bottomRightProjected.y)
        val maxY = max(topLeftProjected.y, bottomRightProjected.y)
        val overlap = 0F.coerceAtLeast(maxY.coerceAtMost(maxView) - minY.coerceAtLeast(minView))
        inHeight = overlap > 0F
    }

    return inWidth && inHeight
}
