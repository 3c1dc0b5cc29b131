/*
 * Holds one composable lambda that shows the auto-mirrored back-arrow icon, kept in a singleton so
 * each reference shares the same instance.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$DistributionChannelSettingsScreenKt` {
  /**
   * The icon has no content description.
   */
  internal val `lambda$627499149`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }
}
