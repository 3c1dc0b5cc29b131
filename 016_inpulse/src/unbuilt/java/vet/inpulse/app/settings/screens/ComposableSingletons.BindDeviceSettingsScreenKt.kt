/*
 * Provides one reusable composable lambda that renders the auto-mirrored back arrow, which flips
 * horizontally in right-to-left layouts.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BindDeviceSettingsScreenKt` {
  /**
   * No description is given, so the icon stays decorative.
   */
  internal val `lambda$1586825837`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }
}
