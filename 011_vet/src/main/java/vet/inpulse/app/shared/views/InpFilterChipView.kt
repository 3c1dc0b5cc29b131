/*
 * Draws a clickable Material 3 chip from caller-supplied label and optional icons, laid out in one
 * padded row inside a Surface. Selection only changes the background fill, and the chip's size is
 * bounded from its height and width parameters.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun InpFilterChipView(
  label: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  isSelected: Boolean = true,
  enabled: Boolean = true,
  chipHeight: Dp = 24.dp,
  chipWidth: Dp = 72.dp,
  color: Color = MaterialTheme.colorScheme.surface,
  contentColor: Color = contentColorFor(color),
  interactionSource: MutableInteractionSource? = null,
  leadingIcon: (@Composable () -> Unit)? = null,
  trailingIcon: (@Composable () -> Unit)? = null,
  shape: Shape = MaterialTheme.shapes.small,
  border: BorderStroke? = null,
  onClick: () -> Unit = {},
) {
  // Remembering the fallback keeps one interaction source across recompositions; if the caller
  // passes one, they can observe or share its press state.
  val interactionSource = interactionSource ?: remember { MutableInteractionSource() }

  // Width may grow from chipWidth to twice it, so the default 72.dp allows 72 to 144 dp. When
  // unselected, only the fill turns transparent, while the border and content color stay.
  Surface(
    onClick = onClick,
    modifier =
      modifier
        .height(chipHeight)
        .widthIn(min = chipWidth, max = chipWidth * 2),
    enabled = enabled,
    shape = shape,
    color = if (isSelected) color else Color.Transparent,
    contentColor = contentColor,
    tonalElevation = 0.dp,
    shadowElevation = 0.dp,
    border = border,
    interactionSource = interactionSource,
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (leadingIcon != null) {
        leadingIcon()
      }
      label()
      if (trailingIcon != null) {
        // Weight 1f lets this box take the row's leftover width and center the trailing icon
        // within it.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
          trailingIcon()
        }
      }
    }
  }
}
