/*
 * Supplies one shared composable that draws the pets material icon at 24 dp in the caller's tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalysisTopBarViewKtPetsIcon {

  /**
   * Created once as an object val, so callers share one instance; with no content description the
   * icon is decorative.
   */
  public val icon: @Composable (Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.Default.Pets,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
  }
}
