/*
 * Holds how a line is drawn: its stroke width and paint brush.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

data class LineParameters(
  val strokeWidth: Dp,
  val brush: Brush
)
