/*
 * Draws blurred shadow bands inside the top and bottom edges of an element on desktop, through the
 * Skia mask filter behind Compose's Paint. The Paint and blur filter are remembered and reused,
 * and each draw clips to the element's bounds, sets the colour and paints two rounded rectangles.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

fun Modifier.shadowTopBottom(
    color: Color,
    height: Dp,
    blurRadius: Dp,
    shapeRadius: Dp
): Modifier = composed {
    val paint = remember { Paint() }
    val density = LocalDensity.current
    val blurRadiusPx = blurRadius.px(density)
    val filter = remember {
        MaskFilter.makeBlur(FilterBlurMode.NORMAL, blurRadiusPx)
    }
    this.drawBehind {
        drawIntoCanvas { canvas ->
            clipRect(
                left = 0f,
                top = 0f,
                right = size.width,
                bottom = size.height,
                clipOp = ClipOp.Intersect
            ) {
                val frameworkPaint = paint.asFrameworkPaint()
                // A zero radius attaches no blur, so the bands come out hard-edged.
                if (blurRadius != 0.dp) {
                    frameworkPaint.maskFilter = filter
                }
                frameworkPaint.color = color.toArgb()
                // Left edge sits 2×blur before the element, and the right coordinate 2×blur past
                // it. With blur 4px on a 100px element the bands span x -8 to 108, so their
                // blurred ends fall outside the clip.
                val x = 0f - blurRadiusPx * 2f
                val width = size.width + blurRadiusPx * 2f
                val radius = shapeRadius.toPx()
                // Shadow along the top edge
                canvas.drawRoundRect(x, -blurRadiusPx, width, height.toPx(), radius, radius, paint)
                // Shadow along the bottom edge
                canvas.drawRoundRect(x, size.height - height.toPx(), width, size.height + blurRadiusPx * 2f, radius, radius, paint)
            }
        }
    }
}
