/*
 * Exposes one shared composable lambda that draws the back-arrow icon, built once on first access
 * to the object.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ChartSettingsScreenKt` {
  /**
   * A null description keeps the icon decorative.
   */
  internal val `lambda$-375206257`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }
}
