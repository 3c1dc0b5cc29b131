/*
 * Desktop Modifier that uses Skia's blur mask filter to paint shadow bands along the top and
 * bottom of a composable, behind its content. One Paint and one MaskFilter are remembered across
 * recompositions, and the draw lambda is rebuilt only when its inputs change. Each draw saves the
 * canvas and clips it to the composable's bounds. It then paints two rounded rectangles that reach
 * past the left and right edges, and restores the canvas in finally.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

fun Modifier.shadowTopBottom(
    color: Color = Color.Black,
    height: Dp = 80.dp,
    radius: Dp = 0.dp,
    spread: Dp = 0.dp
): Modifier = composed {
    val shadowColor = color
    val paint = remember {
        Paint()
    }
    // The radius is converted with the current density; for example, 4.dp at density 2 gives 8f.
    val shadowRadius = radius.px(LocalDensity.current)
    val maskFilter = remember {
        MaskFilter.makeBlur(
            FilterBlurMode.NORMAL,
            shadowRadius
        )
    }

    // Draws blurred strips along the top and bottom edges, clipped to the bounds
    val drawModifier: DrawScope.() -> Unit = remember(
        paint,
        radius,
        maskFilter,
        shadowColor,
        shadowRadius,
        spread,
        height
    ) {
        {
            val canvas = drawContext.canvas
            val left = 0f
            val top = 0f
            val right = this.size.width
            val bottom = this.size.height

            val oldSize = drawContext.size
            canvas.save()
            try {
                // Clipping to the node's own size cuts off any part of the bands or their blur
                // that falls outside it.
                drawContext.transform.clipRect(
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    clipOp = ClipOp.Intersect
                )

                paint.asFrameworkPaint().apply {
                    // With a zero radius no mask filter is set here, so the bands have hard edges.
                    if (radius != 0.dp) this.setMaskFilter(maskFilter)
                    this.color = shadowColor.toArgb()
                }
                // Each band runs two blur radii past both sides so its blurred ends fall outside
                // the clip; a width of 300 with shadowRadius 8 spans -16 to 316.
                val topLeftX = 0f - shadowRadius * 2f
                val bottomRightX = size.width + shadowRadius * 2f
                // spread is used as the corner radius of both bands.
                val curve = spread.toPx()
                // The top band runs from shadowRadius above the top edge down to height; 80.dp at
                // density 1 with radius 8 covers -8 to 80.
                drawContext.canvas.drawRoundRect(
                    left = topLeftX,
                    top = -shadowRadius,
                    right = bottomRightX,
                    bottom = height.toPx(),
                    radiusX = curve,
                    radiusY = curve,
                    paint = paint
                )
                // The bottom band starts height above the bottom edge and ends two radii below it.
                drawContext.canvas.drawRoundRect(
                    left = topLeftX,
                    top = size.height - height.toPx(),
                    right = bottomRightX,
                    bottom = size.height + shadowRadius * 2f,
                    radiusX = curve,
                    radiusY = curve,
                    paint = paint
                )
            } finally {
                // Restoring in finally removes the clip even if drawing throws, and the draw size
                // is put back as well.
                drawContext.canvas.restore()
                drawContext.size = oldSize
            }
        }
    }
    drawBehind(drawModifier)
}
