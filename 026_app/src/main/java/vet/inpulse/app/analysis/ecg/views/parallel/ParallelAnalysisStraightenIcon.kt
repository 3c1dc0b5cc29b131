/*
 * Wraps the filled Material Straighten icon in an object. Its invoke operator lets composable code
 * call ParallelAnalysisStraightenIcon(color) like a function.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Draws the Straighten icon tinted with the given color.
 */
object ParallelAnalysisStraightenIcon {
  @Composable
  operator fun invoke(color: Color) {
    // The tint recolors the whole vector in the single color passed by the caller.
    Icon(
      imageVector = Icons.Default.Straighten,
      contentDescription = null,
      tint = color
    )
  }
}
