/*
 * Builds the entries of an ECG screen's overflow dropdown: a theme toggle, a sound toggle and, on
 * Android only, a picture-in-picture entry. The class holds the callbacks and flags passed at
 * construction, and invoke emits DropdownMenuItem entries into the caller's dropdown column. Menu
 * visibility is shared through the MutableState the caller owns, and writing false to it is how an
 * item dismisses the menu. The labels follow the constructor flags, so they change only when a new
 * instance is built with updated values.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import zalnenex.app.generated.resources.sound_off
import zalnenex.app.generated.resources.sound_on
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class EcgTopRightButtonsMenu(
  private val onToggleDarkMode: () -> Unit,
  private val isMoreOptionsVisible: MutableState<Boolean>,
  private val onToggleSound: () -> Unit,
  private val enterPipModeRequest: () -> Unit,
  private val isDarkMode: Boolean,
  private val isSoundOn: Boolean,
) {
  // Every item runs its action and then closes the menu.
  @Composable
  operator fun invoke(dropdownMenu: ColumnScope) {
    // The label names the theme the item switches to: with isDarkMode true it shows light_theme.
    DropdownMenuItem(
      onClick = remember(onToggleDarkMode, isMoreOptionsVisible) {
        {
          onToggleDarkMode()
          isMoreOptionsVisible.value = false
        }
      },
      text = {
        Text(
          text = if (isDarkMode) stringResource(Res.string.light_theme) else stringResource(
            Res.string.dark_theme
          ),
          style = MaterialTheme.typography.bodyLarge,
          overflow = TextOverflow.Ellipsis
        )
      }
    )
    // Unlike the theme item, this label shows the current state: with isSoundOn true it reads
    // sound_on.
    DropdownMenuItem(
      onClick = remember(onToggleSound, isMoreOptionsVisible) {
        {
          onToggleSound()
          isMoreOptionsVisible.value = false
        }
      },
      text = {
        Text(
          text = if (isSoundOn) stringResource(Res.string.sound_on) else stringResource(Res.string.sound_off),
          style = MaterialTheme.typography.bodyLarge,
          overflow = TextOverflow.Ellipsis
        )
      }
    )
    // The picture-in-picture entry exists only on Android, and its label is a fixed literal rather
    // than a string resource.
    if (NativePlatform.current == KotlinPlatform.Android) {
      val enterPip = @Composable {
        Text(
          text = "Enter PiP",
          style = MaterialTheme.typography.bodyLarge,
          overflow = TextOverflow.Ellipsis
        )
      }
      DropdownMenuItem(
        onClick = remember(enterPipModeRequest, isMoreOptionsVisible) {
          {
            enterPipModeRequest()
            isMoreOptionsVisible.value = false
          }
        },
        text = enterPip
      )
    }
  }
}
