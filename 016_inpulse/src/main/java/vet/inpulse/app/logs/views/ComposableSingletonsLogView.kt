/*
 * Keeps three icon composables for the log view: settings, back and delete. Each is created once
 * as a value of a singleton object, so every use shares the same lambda instance.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLogView {
  /**
   * Uses the default icon size and the tint of the surrounding content color.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Settings, contentDescription = null)
  }

  /**
   * Unlike the other two icons, the back arrow is enlarged to 32 dp and tinted with the theme's
   * onSurface color, read when it is composed.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = null,
      modifier = Modifier.size(32.dp),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
  }
}
