/*
 * Holds one composable lambda that draws a close icon with a localized cancel description.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_icon_description

public object ComposableSingletonsLocateBoundDeviceScreen {
  /**
   * It is kept in a singleton object, so every caller reuses the same lambda instance instead of
   * building a new one.
   */
  internal var `lambda$-555692400`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(Res.string.cancel_icon_description))
  }
}
