/*
 * Stores a single composable lambda that shows a back-arrow icon and is created once with the
 * object.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ChartPrioritySettingsScreenKt` {
  /**
   * Because it has no description, the icon adds no accessibility label.
   */
  internal val `lambda$1321798151`: @Composable () -> Unit =
      {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      }
}
