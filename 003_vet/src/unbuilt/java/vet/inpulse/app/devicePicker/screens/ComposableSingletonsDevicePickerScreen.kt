/*
 * Holds a composable that draws the close icon, with its content description taken from the
 * generated string resources.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Because the lambda is a val inside an object, every read returns the same instance.
 */
object `ComposableSingletons$DevicePickerScreenKt` {
  // Close icon shown for the cancel action
  internal val `lambda$369260107`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(Res.string.cancel_icon_description)
    )
  }
}
