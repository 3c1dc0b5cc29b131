/*
 * Builds LineParameters whose brush fades vertically between two colors, falling back to a shared
 * stroke width.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object LineParametersDefaults {
  private val defaultStrokeWidth = 3.dp

  /**
   * Default endY of positive infinity stretches the gradient to the bottom of the drawn area.
   */
  fun linearGradient(
    strokeWidth: Dp = defaultStrokeWidth,
    startColor: Color,
    endColor: Color,
    startY: Float = 0f,
    endY: Float = Float.POSITIVE_INFINITY
  ) = LineParameters(
    strokeWidth = strokeWidth,
    brush = Brush.verticalGradient(
      colors = listOf(startColor, endColor),
      startY = startY,
      endY = endY
    )
  )
}
