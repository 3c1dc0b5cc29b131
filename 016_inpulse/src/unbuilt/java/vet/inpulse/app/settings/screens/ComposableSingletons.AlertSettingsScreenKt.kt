/*
 * Holds one shared composable lambda that draws the back-arrow icon.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AlertSettingsScreenKt` {
  /**
   * A null content description marks the icon as decorative for accessibility services.
   */
  internal val `lambda$1983437715`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }
}
