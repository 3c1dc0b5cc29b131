/*
 * Supplies one shared composable that draws the logout material icon at 24 dp in the caller's
 * tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalysisTopBarViewKtLogoutIcon {

  /**
   * Uses the auto-mirrored variant, so the arrow flips in right-to-left layouts; the null
   * description leaves the icon decorative.
   */
  public val icon: @Composable (Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
  }
}
