/*
 * Builds parts of the ECG acquisition top bar purely from the flags and callbacks passed in, so
 * nothing here holds state and each recomposition redraws from the current arguments. The two
 * label functions turn one Boolean into one localized string. The button row maps each callback to
 * its own icon button, and two of the icons also switch on a flag. One icon size and one tint are
 * applied to every button, so the caller sets the look of the whole row at once.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import zalnenex.app.generated.resources.sound_off
import zalnenex.app.generated.resources.sound_on
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Top-right button bar of the ECG acquisition top bar: the labels for the
// dark-mode and sound toggles, and the animated row of toggle and play/pause icon buttons.
@Composable
private fun darkModeLabel(isDarkMode: Boolean) {
    // Shows the opposite theme's string, light_theme while isDarkMode is true and dark_theme
    // otherwise; long text ends in an ellipsis.
    Text(
        text = if (isDarkMode) stringResource(Res.string.light_theme) else stringResource(Res.string.dark_theme),
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge,
    )
}


@Composable
private fun soundLabel(isSoundOn: Boolean) {
    // Unlike the theme label, this one follows the current state: sound_on while isSoundOn is
    // true, sound_off otherwise.
    Text(
        text = if (isSoundOn) stringResource(Res.string.sound_on) else stringResource(Res.string.sound_off),
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * As an AnimatedVisibilityScope extension it can only be called inside such a scope, though the
 * body uses nothing from it. isSoundOn and isPlaying only choose icons, and each callback is
 * passed to onClick unchanged.
 */
@Composable
private fun AnimatedVisibilityScope.topRightButtonsContent(
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    iconSize: Dp,
    tint: Color,
    isSoundOn: Boolean,
    isPlaying: Boolean
) {
    // Buttons run left to right in declaration order: theme, picture-in-picture, sound,
    // play/pause. That gives four buttons on Android and three on other platforms.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // This icon is fixed and does not change with the current theme.
        IconButton(onClick = onToggleDarkMode) {
            Icon(
                modifier = Modifier.size(iconSize),
                imageVector = Icons.Filled.BrightnessMedium,
                contentDescription = null,
                tint = tint
            )
        }
        // Picture-in-picture is only offered on Android
        if (NativePlatform.current == KotlinPlatform.Android) {
            IconButton(onClick = enterPipModeRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    imageVector = Icons.Filled.PictureInPicture,
                    contentDescription = null,
                    tint = tint
                )
            }
        }
        IconButton(onClick = onToggleSound) {
            Icon(
                modifier = Modifier.size(iconSize),
                imageVector = if (isSoundOn) {
                    Icons.AutoMirrored.Filled.VolumeUp
                } else {
                    Icons.AutoMirrored.Filled.VolumeOff
                },
                contentDescription = null,
                tint = tint
            )
        }
        IconButton(onClick = onPlayPauseRequest) {
            // Shows Pause while isPlaying is true and PlayArrow otherwise, so a tap on Pause
            // happens during playback.
            Icon(
                modifier = Modifier.size(iconSize),
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = tint
            )
        }
    }
}
