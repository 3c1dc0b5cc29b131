/*
 * Supplies one shared composable that draws the generate_pdf drawable at 24 dp in the caller's
 * tint.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import org.jetbrains.compose.resources.painterResource

internal object ComposableSingletonsAnalysisTopBarViewKtPdfIcon {

  /**
   * Loads a painter from the generated resources rather than a built-in vector; the tint recolors
   * the drawable, while Color.Unspecified keeps its own colors.
   */
  public val icon: @Composable (Color) -> Unit = { color ->
    Icon(
        painter = painterResource(Res.drawable.generate_pdf),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
  }
}
