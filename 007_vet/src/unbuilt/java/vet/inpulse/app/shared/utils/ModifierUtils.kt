/*
 * Adds a Compose modifier that draws any chosen subset of the four edges behind the content, in a
 * given width and colour that defaults to the theme's onSurface colour. The draw lambda is
 * remembered with every parameter as a key, so it is rebuilt only when one of them changes.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.drawBorders(
    borderWidth: Dp = 1.dp,
    color: Color = MaterialTheme.colorScheme.onSurface,
    left: Boolean = true,
    top: Boolean = true,
    right: Boolean = true,
    bottom: Boolean = true
) = this.drawBehind(
    remember<DrawScope.() -> Unit>(borderWidth, left, top, right, bottom, color) {
        {
            val strokeWidth = borderWidth.toPx()
            val strokeWidthHalf = strokeWidth / 2
            // Drawn edges are inset by half the stroke so each line sits inside the bounds; for
            // example, a 2px stroke on a 100px-wide box with left and right on runs x from 1 to
            // 99.
            val xInit = if (left) strokeWidthHalf else 0f
            val yInit = if (top) strokeWidthHalf else 0f
            val xEnd = size.width - (if (right) strokeWidthHalf else 0f)
            val yEnd = size.height - (if (bottom) strokeWidthHalf else 0f)

            if (left) {
                drawLine(color, start = Offset(xInit, yInit), end = Offset(xInit, yEnd), strokeWidth)
            }
            if (top) {
                drawLine(color, start = Offset(xInit, yInit), end = Offset(xEnd, yInit), strokeWidth)
            }
            if (right) {
                drawLine(color, start = Offset(xEnd, yInit), end = Offset(xEnd, yEnd), strokeWidth)
            }
            if (bottom) {
                drawLine(color, start = Offset(xInit, yEnd), end = Offset(xEnd, yEnd), strokeWidth)
            }
        }
    }
)
