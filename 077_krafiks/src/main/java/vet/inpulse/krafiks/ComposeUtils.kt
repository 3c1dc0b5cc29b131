/*
 * Conversion helpers between Compose colors and offsets and kotlin-math vectors, plus visibility
 * tests against a Camera. Colors can be packed into a 32-bit RGBA integer or converted into
 * another color space. Offsets become homogeneous points with w = 1, so the Camera's vp can
 * transform them.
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

internal fun Float4.toColor(): Color =
    Color(x, y, z, w)

public fun Color.toFloat4(): Float4 =
    Float4(red, green, blue, alpha)

/**
 * Each channel is clamped to [0, 1], scaled to 0..255 and rounded by adding 0.5 before truncation,
 * so 0.5 gives 128. Red lands in the top byte and alpha in the lowest, so (1, 0, 0, 1) packs to
 * 0xFF0000FF.
 */
internal fun Float4.toRGBAUInt(): UInt =
    (((x.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 24) or
        ((y.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 16) or
        ((z.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 8) or
        (w.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt()).toUInt()

/**
 * Same packing as the Float4 version, reading the Color's channels in its own color space without
 * converting them.
 */
public fun Color.toRGBAUInt(): UInt =
    (((red.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 24) or
        ((green.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 16) or
        ((blue.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt() shl 8) or
        (alpha.coerceIn(0.0f, 1.0f) * 255.0f + 0.5f).toInt()).toUInt()

public fun Color.toColorSpace(colorSpace: ColorSpace): Float4 {
    val src = toFloat4().toFloatArray()
    // The connector maps from the color's own space to the target space, and dst[3] is read back
    // as alpha.
    val connector = this.colorSpace.connect(colorSpace)
    val dst = connector.transform(src)
    return Float4(dst[0], dst[1], dst[2], dst[3])
}

public fun Color.toLinearSrgb(): Float4 =
    toColorSpace(ColorSpaces.LinearSrgb)

public fun Offset.toFloat2(): Float2 =
    Float2(x, y)

public fun Offset.toFloat4(): Float4 =
    Float4(x, y, 0.0f, 1.0f)

public fun Camera.isInView(offset: Offset): Boolean =
    isInView(Float2(offset.x, offset.y))

// True when the rect's projection overlaps the [-1, 1] range on both axes.
public fun Camera.isInView(rect: Rect): Boolean {
    val topLeftVec = vp * rect.topLeft.toFloat4()
    val bottomRightVec = vp * rect.bottomRight.toFloat4()

    // On each axis, the overlap is the upper end clamped to 1 minus the lower end clamped to -1,
    // floored at 0, and it must be strictly positive. The min/max calls make corner order
    // irrelevant. For example, x spanning 0.5..2 overlaps by min(2, 1) - max(0.5, -1) = 0.5, while
    // a rect that only touches x = 1 scores 0 and is out of view.
    return (
        max(0.0f, min(max(topLeftVec.x, bottomRightVec.x), 1.0f) - max(min(topLeftVec.x, bottomRightVec.x), -1.0f)) > 0.0f &&
            max(0.0f, min(max(topLeftVec.y, bottomRightVec.y), 1.0f) - max(min(topLeftVec.y, bottomRightVec.y), -1.0f)) > 0.0f
        )
}
