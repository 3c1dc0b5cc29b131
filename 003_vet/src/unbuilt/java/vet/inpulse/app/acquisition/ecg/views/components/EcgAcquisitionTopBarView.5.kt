/*
 * Draws the right-hand controls of the ECG acquisition top bar and passes every user action back
 * to the caller through callbacks. The caller owns the more-options menu's open flag as a
 * MutableState: the more-options button sets it to true, and dismissing the menu or picking any
 * entry sets it to false. Each menu entry runs its callback before closing the menu. The
 * picture-in-picture entry appears only when the current platform is Android.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Top-right buttons of the ECG acquisition bar: play/pause, and a more-options button
// that opens a menu with dark mode, sound and (on Android) picture-in-picture entries.
@Composable
private fun AnimatedVisibilityScope.AnimatedTopRightButtons(
    onPlayPauseRequest: () -> Unit,
    isMoreOptionsVisibleState: MutableState<Boolean>,
    iconSize: Dp,
    isPlaying: Boolean,
    tint: Color,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    isSoundOn: Boolean
) {
    // Buttons sit left to right with their tops aligned, so play/pause always comes before the
    // more-options button.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Play / Pause
        IconButton(
            onClick = onPlayPauseRequest,
        ) {
            // The icon shows the action a tap would take: Pause while isPlaying is true, PlayArrow
            // otherwise. The click only calls onPlayPauseRequest, so the icon changes only when
            // the caller passes a new isPlaying.
            Icon(
                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }

        // More Option
        IconButton(
            onClick = { isMoreOptionsVisibleState.value = true },
        ) {
            Icon(
                imageVector = Icons.Default.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )

            // The menu is declared inside the more-options button's content, so it opens anchored
            // to that button. Its expanded flag is read straight from the shared state, so any
            // code holding that state can open or close it.
            DropdownMenu(
                expanded = isMoreOptionsVisibleState.value,
                onDismissRequest = { isMoreOptionsVisibleState.value = false }
            ) {

                // isDarkMode is passed through so the entry can show the current mode; the same
                // callback-then-close pattern holds for every entry.
                DropdownMenuItem(
                    text = { DarkModeMenuIcon(isDarkMode) },
                    onClick = {
                        onToggleDarkMode()
                        isMoreOptionsVisibleState.value = false
                    },
                )

                DropdownMenuItem(
                    text = { SoundMenuIcon(isSoundOn) },
                    onClick = {
                        onToggleSound()
                        isMoreOptionsVisibleState.value = false
                    },
                )

                // Picture-in-picture is only offered on Android
                if (NativePlatform.current == KotlinPlatform.Android) {

                    // The platform check runs on each composition; on any platform other than
                    // Android the menu holds just two entries.
                    DropdownMenuItem(
                        text = { PipMenuIcon() },
                        onClick = {
                            enterPipModeRequest()
                            isMoreOptionsVisibleState.value = false
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PipMenuIcon() {
    // The icon size is fixed at 24 dp and does not follow the iconSize used by the bar buttons.
    Icon(
        imageVector = Icons.Outlined.PictureInPicture,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}
