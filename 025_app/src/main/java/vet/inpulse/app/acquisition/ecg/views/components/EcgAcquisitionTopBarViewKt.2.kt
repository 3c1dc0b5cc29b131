package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

@Composable
private fun TuneIcon(iconSize: Dp, buttonsColor: Color) {
    // Decorative only, so contentDescription is null; the surrounding control is expected to carry
    // any label.
    Icon(modifier = Modifier.size(iconSize), imageVector = Icons.Default.Tune, contentDescription = null, tint = buttonsColor)
}

@Composable
private fun AnimatedVisibilityScope.ConnectionStateText(connectionStateMessage: String, buttonsColor: Color) {
    Text(
        connectionStateMessage,
        color = buttonsColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Compact layout: play/pause stays visible while dark mode, sound and picture-in-picture move into
 * an overflow menu driven by isMoreOptionsVisible.
 */
@Composable
private fun AnimatedVisibilityScope.PlayPauseAndMoreRow(
    onPlayPauseRequest: () -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    iconSize: Dp,
    isPlaying: Boolean,
    buttonsColor: Color,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    isSoundOn: Boolean
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton(onClick = onPlayPauseRequest) {
            PlayPauseIcon(iconSize, isPlaying, buttonsColor)
        }
        // Remembered per state instance so the click lambda isn't reallocated on every
        // recomposition; it only opens the menu, closing is left to the menu itself.
        IconButton(onClick = remember(isMoreOptionsVisible) {
            {
                isMoreOptionsVisible.value = true
            }
        }) {
            // The menu is drawn inside the button's content so its popup anchors to the button; it
            // receives the same state it reads to decide visibility.
            MoreOptionsMenu(
                iconSize,
                buttonsColor,
                isMoreOptionsVisible,
                onToggleDarkMode,
                onToggleSound,
                enterPipModeRequest,
                isDarkMode,
                isSoundOn
            )
        }
    }
}

/**
 * Expanded layout: every action is its own button, in the order dark mode, picture-in-picture,
 * sound, play/pause.
 */
@Composable
private fun AnimatedVisibilityScope.ExtraButtonsRow(
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
    isSoundOn: Boolean,
    isPlaying: Boolean
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton(onClick = onToggleDarkMode) {
            DarkModeIcon(iconSize, buttonsColor)
        }
        // Picture-in-picture is only offered on Android
        when (NativePlatform.current) {
            KotlinPlatform.Android -> IconButton(onClick = enterPipModeRequest) {
                PipIcon(iconSize, buttonsColor)
            }
            else -> Unit
        }

        IconButton(onClick = onToggleSound) {
            SoundIcon(iconSize, isSoundOn, buttonsColor)
        }
        IconButton(onClick = onPlayPauseRequest) {
            PlayPauseToggleIcon(iconSize, isPlaying, buttonsColor)
        }
    }
}
