/*
 * Draws a bar filled with a gradient up to an animated fraction of its size, inside a bordered box
 * clipped to the shape. The fraction eases toward progress, and the draw block rebuilds the fill
 * outline and gradient from the current animated value. Vertical bars fill from the bottom up, and
 * horizontal bars from x = 0.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun ProgressRect(
  progress: Float,
  modifier: Modifier = Modifier,
  gradientColors: List<Color> = listOf(
    MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary
  ),
  orientation: Orientation = Orientation.Vertical,
  shape: Shape = MaterialTheme.shapes.small,
  barPadding: PaddingValues = PaddingValues(0.dp),
  borderStroke: BorderStroke = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
  animationSpec: AnimationSpec<Float> = spring(),
) {
  val layoutDirection = LocalLayoutDirection.current
  val density = LocalDensity.current
  // This value is read inside the draw block, so animation frames redraw the bar. Progress is used
  // as a raw scale factor with no clamping to 0..1.
  val animatedProgress = animateFloatAsState(animationSpec = animationSpec, targetValue = progress)

  // The border is drawn around the full bounds before the padding is applied. The padded area is
  // then clipped to the shape, so the fill cannot spill past its corners.
  Box(
    modifier = modifier
      .border(border = borderStroke, shape = shape)
      .padding(barPadding)
      .clip(shape)
      .then(
        Modifier.drawWithCache {
          onDrawBehind {
            val size = size
            val sizeProgress = when (orientation) {
              Orientation.Vertical -> Size(size.width, size.height * animatedProgress.value)
              Orientation.Horizontal -> Size(size.width * animatedProgress.value, size.height)
            }

            // This is the empty space above the fill. For example, height 100 and progress 0.4
            // give fill height 40 and translateTop 60. It is always zero for horizontal bars, so
            // they are not shifted.
            val translateTop = (size.height - sizeProgress.height)

            val startOffset = when (orientation) {
              // Both offsets are in the shifted coordinates. With translateTop 60, start y 40
              // lands at screen y 100 and end y -60 at screen 0, so the gradient spans the whole
              // bar.
              Orientation.Vertical -> Offset(0f, (size.height - translateTop))
              Orientation.Horizontal -> Offset(0f, 0f)
            }

            val endOffset = when (orientation) {
              Orientation.Vertical -> Offset(0f, -translateTop)
              // The horizontal gradient also spans the full width, so a partial fill shows only
              // the first part of the colors.
              Orientation.Horizontal -> Offset(size.width, 0f)
            }

            val brush = Brush.linearGradient(
              colors = gradientColors, start = startOffset, end = endOffset
            )

            // The outline is built at the partial size, so the shape's corners also appear at the
            // fill's moving edge.
            val progressOutline =
              shape.createOutline(size = sizeProgress, layoutDirection, density)

            // Shift the filled part down so a vertical bar grows from the bottom
            translate(top = translateTop) {
              drawOutline(outline = progressOutline, brush = brush, style = Fill)
            }
          }
        }
      )
  )
}
