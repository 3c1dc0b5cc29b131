package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Contains the UI layout for the ECG top bar actions (top right corner).
 *
 * These buttons enable capabilities such as toggling dark mode, entering PiP (Android only),
 * toggling audio, and play/pause.
 * It is used as the content of an AnimatedVisibility inside EcgTopRightButtons.
 *
 * @param onToggleDarkMode Callback to toggle between dark and light mode.
 * @param enterPipModeRequest Callback to trigger Picture-in-Picture mode (Android only).
 * @param onToggleSound Callback to toggle sound on or off.
 * @param onPlayPauseRequest Callback to toggle play or pause.
 * @param iconSize The size of each icon.
 * @param buttonsColor The tint color applied to all icon buttons.
 * @param isSoundOn Whether the sound is currently enabled.
 * @param isPlaying Whether the signal is currently playing.
 */
internal class EcgTopRightButtonsContent(
    private val onToggleDarkMode: () -> Unit,
    private val enterPipModeRequest: () -> Unit,
    private val onToggleSound: () -> Unit,
    private val onPlayPauseRequest: () -> Unit,
    private val iconSize: Dp,
    private val buttonsColor: Color,
    private val isSoundOn: Boolean,
    private val isPlaying: Boolean,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    /**
     * The class itself is the composable lambda handed to AnimatedVisibility, so the scope
     * parameter is required by the function type but unused here; all state is fixed at
     * construction, so a new instance is needed whenever isSoundOn or isPlaying changes.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Dark mode icon
            IconButton(onClick = onToggleDarkMode) {
                // Size and tint are passed through so every button in the row matches;
                // contentDescription is null on the sound and play icons, so screen readers get no
                // label for them.
                DarkModeIconContent(
                    iconSize = iconSize,
                    buttonsColor = buttonsColor,
                )
            }
            // Enter pip mode icon (only for android)
            if (NativePlatform.current == KotlinPlatform.Android) {
                // This button exists only on Android, so the row holds four buttons there and
                // three elsewhere; any layout sized for a fixed button count must allow for both.
                IconButton(onClick = enterPipModeRequest) {
                    EnterPipIconContent(
                        iconSize = iconSize,
                        buttonsColor = buttonsColor,
                    )
                }
            }
            // Toggle sound icon
            IconButton(onClick = onToggleSound) {
                // The icon shows the current state rather than the action: VolumeUp while sound is
                // on, so tapping it turns sound off.
                Icon(
                    imageVector = if (isSoundOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
            }
            // Play/Pause ECG
            IconButton(onClick = onPlayPauseRequest) {
                // Pause is shown while playing and PlayArrow while paused, so the icon always
                // names the action a tap will perform.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
            }
        }
    }
}
