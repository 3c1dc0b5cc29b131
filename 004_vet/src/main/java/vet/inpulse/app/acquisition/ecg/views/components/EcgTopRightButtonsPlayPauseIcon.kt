/*
 * Draws the icon for a play/pause control, sized to iconSize and tinted with buttonsColor.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class EcgTopRightButtonsPlayPauseIcon(
  private val iconSize: Dp,
  private val isPlaying: Boolean,
  private val buttonsColor: Color,
) {
  @Composable
  operator fun invoke() {
    // Shows the action a tap would take: Pause while isPlaying is true, PlayArrow otherwise. A
    // null contentDescription gives the icon no accessibility label of its own.
    Icon(
      imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
      contentDescription = null,
      modifier = Modifier.size(iconSize),
      tint = buttonsColor
    )
  }
}
