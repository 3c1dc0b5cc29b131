/*
 * Holds two shared composable lambdas: a decorative back arrow, and an add icon whose
 * accessibility label comes from the localized add string.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$EcgAnalysisFiltersSettingsScreenKt` {
  /**
   * Without a description, screen readers skip this arrow.
   */
  internal val `lambda$-1925762483`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }

  /**
   * stringResource reads the label during composition, so the label follows the current locale.
   */
  internal val `lambda$-1367755904`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(Res.string.add))
      }
}
