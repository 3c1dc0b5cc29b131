/*
 * Keeps the fixed composable pieces of the electrode inversion correction screen as single
 * reusable lambdas. These are a title text, a back arrow with a localized description, a padded
 * info icon, the content of an add button, and a delete icon. The smaller icons are sized at 18
 * dp.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.correction_electrode_inversion
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$EcgAnalysisElectrodeInversionCorrectionViewKt` {
  internal val `lambda$-234044207`: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.correction_electrode_inversion))
  }

  /**
   * The auto-mirrored arrow flips direction in right-to-left layouts, and it carries a localized
   * description.
   */
  internal val `lambda$1101563249`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(Res.string.back_icon_description)
    )
  }

  /**
   * Padding comes before size, so the 8 dp sits outside the 18 dp icon, giving a footprint of 8 +
   * 18 + 8 = 34 dp per side.
   */
  internal val `lambda$77617320`: @Composable () -> Unit = {
    val modifier: Modifier = Modifier.padding(8.dp).size(18.dp)
    Icon(
      imageVector = Icons.Outlined.Info,
      contentDescription = null,
      modifier = modifier
    )
  }

  /**
   * The RowScope receiver places the 18 dp icon and the "add" label side by side, in that order,
   * inside the caller's row.
   */
  internal val `lambda$-1299447370`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(text = stringResource(Res.string.add))
  }

  internal val `lambda$-340698799`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
  }
}
