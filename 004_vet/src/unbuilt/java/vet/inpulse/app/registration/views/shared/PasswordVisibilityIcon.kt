/*
 * Chooses the password field's trailing icon and its spoken description from whether the password
 * is shown, reading the shared state without changing it.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hide_password_icon_description
import zalnenex.app.generated.resources.show_password_icon_description
import org.jetbrains.compose.resources.stringResource

// Trailing icon of the password field; shows the current visibility state
@Composable
fun PasswordVisibilityIcon(
  isPasswordRevealed: MutableState<Boolean>
) {
  // Reading value here makes this composable recompose whenever the state flips.
  val icon = if (isPasswordRevealed.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff
  // While revealed it uses the hide text, otherwise the show text, so the description names the
  // action rather than the current state.
  val description = if (isPasswordRevealed.value) {
    stringResource(Res.string.hide_password_icon_description)
  } else {
    stringResource(Res.string.show_password_icon_description)
  }

  Icon(
    icon,
    contentDescription = description
  )
}
