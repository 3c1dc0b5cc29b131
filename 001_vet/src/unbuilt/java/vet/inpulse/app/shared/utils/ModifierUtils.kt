/*
 * Draws the chosen sides of a border behind a composable's content. The draw lambda is remembered
 * on width, color and side flags, so it is rebuilt only when one of them changes; each draw
 * converts the width to pixels and strokes one line per enabled side.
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

/**
 * Draws borders of specific side of the annotating modifier.
 */
@Composable
fun Modifier.drawBorders(
  borderWidth: Dp = 1.dp,
  color: Color = MaterialTheme.colorScheme.onSurface,
  left: Boolean = true,
  top: Boolean = true,
  right: Boolean = true,
  bottom: Boolean = true
): Modifier = drawBehind(
  onDraw = remember(borderWidth, left, top, right, bottom, color) {
    fun DrawScope.drawLineSpecific(
      startX: Float, startY: Float, endX: Float, endY: Float, strokeWidth: Float
    ) {
      drawLine(color, Offset(startX, startY), Offset(endX, endY), strokeWidth)
    }

    fun DrawScope.drawLinesScope() {
      // Dp times density gives pixels, e.g. 1.dp at density 2.5 strokes 2.5px.
      val strokeWidth = borderWidth.value * density
      val strokeWidthHalf = strokeWidth / 2
      // Strokes are centered on their path, so enabled sides are inset by half the stroke to stay
      // inside the bounds; a disabled side lets the others run to that edge.
      val xInit = if (left) strokeWidthHalf else 0f
      val yInit = if (top) strokeWidthHalf else 0f
      val xEnd = size.width - (if (right) strokeWidthHalf else 0f)
      val yEnd = size.height - (if (bottom) strokeWidthHalf else 0f)
      if (left) drawLineSpecific(xInit, yInit, xInit, yEnd, strokeWidth)
      if (top) drawLineSpecific(xInit, yInit, xEnd, yInit, strokeWidth)
      if (right) drawLineSpecific(xEnd, yInit, xEnd, yEnd, strokeWidth)
      if (bottom) drawLineSpecific(xInit, yEnd, xEnd, yEnd, strokeWidth)
    }

    ({ drawLinesScope() })
  }
)
