package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sound_off
import zalnenex.app.generated.resources.sound_on
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Icons and the more-options dropdown menu of the right-hand buttons of the ECG acquisition top bar.

@Composable
private fun PlayPauseIcon(
  iconSize: Dp,
  isPlaying: Boolean,
  buttonsColor: Color,
) {
  // A null content description keeps the icon silent for accessibility, so the clickable wrapper
  // must supply the label.
  Icon(
    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

/**
 * Opens nothing itself; the caller owns isMoreOptionsVisible and sets it true, and every item path
 * sets it back to false.
 */
@Composable
private fun MoreOptionsButton(
  iconSize: Dp,
  buttonsColor: Color,
  isMoreOptionsVisible: MutableState<Boolean>,
  onToggleDarkMode: () -> Unit,
  onToggleSound: () -> Unit,
  enterPipModeRequest: () -> Unit,
  isDarkMode: Boolean,
  isSoundOn: Boolean,
) {
  Icon(
    Icons.Default.MoreHoriz,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )

  // Every menu item closes the menu after running its action.
  DropdownMenu(
    isMoreOptionsVisible.value,
    remember(isMoreOptionsVisible) {
      {
        // The dismiss lambda is remembered per state holder so the menu gets the same instance
        // across recompositions instead of a new one each time.
        isMoreOptionsVisible.value = false
      }
    },
  ) {
    DropdownMenuItem(
      {
        DarkModeMenuItemText(isDarkMode)
      },
      remember(onToggleDarkMode, isMoreOptionsVisible) {
        {
          // The action runs before the menu closes, so a callback that reads the visibility state
          // still sees the menu as open.
          onToggleDarkMode.invoke()
          isMoreOptionsVisible.value = false
        }
      },
    )

    DropdownMenuItem(
      {
        Text(
          if (isSoundOn) {
            // The label reflects the current sound state, not the action the item performs;
            // tapping "sound on" turns sound off through onToggleSound.
            stringResource(Res.string.sound_on)
          } else {
            stringResource(Res.string.sound_off)
          },
          style = MaterialTheme.typography.bodyLarge,
          overflow = TextOverflow.Ellipsis,
        )
      },
      remember(onToggleSound, isMoreOptionsVisible) {
        {
          onToggleSound.invoke()
          isMoreOptionsVisible.value = false
        }
      },
    )

    // Picture-in-picture is only offered on Android; on every other platform the menu has just the
    // dark mode and sound items.
    if (NativePlatform.current == KotlinPlatform.Android) {
      DropdownMenuItem(
        {
          Text(
            "Odtwórz w oknie",
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
          )
        },
        remember(enterPipModeRequest, isMoreOptionsVisible) {
          {
            enterPipModeRequest.invoke()
            isMoreOptionsVisible.value = false
          }
        },
      )
    }
  }
}

@Composable
private fun BrightnessIcon(
  iconSize: Dp,
  buttonsColor: Color,
) {
  Icon(
    Icons.Default.BrightnessMedium,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun PipIcon(
  iconSize: Dp,
  buttonsColor: Color,
) {
  Icon(
    Icons.Default.PictureInPicture,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun SoundIcon(
  iconSize: Dp,
  isSoundOn: Boolean,
  buttonsColor: Color,
) {
  // The auto-mirrored volume icons flip in right-to-left layouts.
  Icon(
    if (isSoundOn) {
      Icons.AutoMirrored.Filled.VolumeUp
    } else {
      Icons.AutoMirrored.Filled.VolumeOff
    },
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun PlayPauseButtonIcon(
  iconSize: Dp,
  isPlaying: Boolean,
  buttonsColor: Color,
) {
  // Same icon choice as PlayPauseIcon: Pause while playing, PlayArrow while stopped.
  Icon(
    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}
