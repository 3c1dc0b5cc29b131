/*
 * Supplies one shared composable that draws the tune material icon at 24 dp in the caller's tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalysisTopBarViewKtTuneIcon {

  /**
   * Held as an object val, so the lambda is created on first access and shared after that; the
   * null description leaves it decorative.
   */
  public val icon: @Composable (Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
  }
}
