/*
 * Supplies one shared composable that draws the medium-brightness material icon at 24 dp in the
 * caller's tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalysisTopBarViewKtBrightnessIcon {

  /**
   * Built once as an object val, so every caller reuses this instance; the null description leaves
   * the icon decorative.
   */
  public val icon: @Composable (Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.Default.BrightnessMedium,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
  }
}
