/*
 * Draws the two halves of an ECG acquisition top bar, each filling a weighted share of the
 * caller's Row. The right half shows patient details, an optional connection icon and five option
 * buttons. It measures its own width and, once that width exceeds a threshold, moves the option
 * buttons into a drop-down menu. The left half shows back and record buttons while icons are
 * visible, and always shows the elapsed time, whose colour animates between two theme colours.
 * Both halves only report clicks through callbacks; the toggled states come back in as parameters.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Lays out patient name and subtitle, connection status and playback, sound, theme, filter and
 * picture-in-picture buttons, aligned to the end of its slot, switching to an overflow menu when
 * the measured row is too wide.
 */
@Composable
fun RowScope.EcgTopRightButtons(
    isIconsVisible: Boolean,
    connectionStateIcon: ImageVector?,
    iconSize: Dp,
    buttonsColor: Color,
    compactIconLayoutWidth: Dp,
    connectionStateMessage: String,
    batteryInfo: BatteryInfoModel?,
    isSoundOn: Boolean,
    isDarkMode: Boolean,
    isPlaying: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    onChangeFilter: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {
    // Measured width of the right-side buttons; drives the switch to the compact layout.
    var rightSideTopBarComponentWidth by remember { mutableStateOf(0.dp) }
    // Keyed on both values so the derived state is rebuilt when either changes; for example 340.dp
    // measured against a 300.dp threshold gives true and selects the compact layout.
    val isCompactLayout by remember(rightSideTopBarComponentWidth, compactIconLayoutWidth) {
        derivedStateOf {
            rightSideTopBarComponentWidth > compactIconLayoutWidth
        }
    }
    // rememberSaveable keeps the menu's open state across recreation of the screen, not only
    // across recompositions.
    var isMoreOptionsVisible by rememberSaveable { mutableStateOf(false) }

    // weight(1F) makes this box share the parent Row's width with its sibling, so the measured
    // content competes for roughly the same space as the left half.
    BoxWithConstraints(
        contentAlignment = Alignment.CenterEnd,
        modifier = Modifier
            .fillMaxSize()
            .weight(1F)
    ) {
        // Captured here because the onGloballyPositioned callback runs outside composition and
        // needs it to turn pixel widths into Dp.
        val density = LocalDensity.current

        // Defined once so the same five buttons appear either inline or inside the menu. Each
        // toggle ignores the new checked value and only fires its request, so the shown state
        // changes only when the caller passes a new isPlaying, isSoundOn or isDarkMode.
        val optionButtons: @Composable () -> Unit = {
            IconToggleButton(checked = isPlaying, onCheckedChange = { onPlayPauseRequest() }) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = buttonsColor,
                    modifier = Modifier.size(iconSize)
                )
            }
            IconToggleButton(checked = isSoundOn, onCheckedChange = { onToggleSound() }) {
                Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = null,
                    tint = buttonsColor,
                    modifier = Modifier.size(iconSize)
                )
            }
            IconToggleButton(checked = isDarkMode, onCheckedChange = { onToggleDarkMode() }) {
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    tint = buttonsColor,
                    modifier = Modifier.size(iconSize)
                )
            }
            IconButton(onClick = onChangeFilter) {
                Icon(
                    imageVector = Icons.Default.Build,
                    contentDescription = null,
                    tint = buttonsColor,
                    modifier = Modifier.size(iconSize)
                )
            }
            IconButton(onClick = enterPipModeRequest) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = buttonsColor,
                    modifier = Modifier.size(iconSize)
                )
            }
        }

        // The width is only updated while the row is shown with the option buttons inline. When
        // the icons are hidden or the layout is compact, the last measured value is kept.
        AnimatedVisibility(visible = isIconsVisible) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.onGloballyPositioned {
                    // Measuring only in the inline layout means the stored width always includes
                    // the option buttons, so it reflects the space the full row would need.
                    if (!isCompactLayout) {
                        rightSideTopBarComponentWidth = with(density) { it.size.width.toDp() }
                    }
                }
            ) {
                // Opens the patient details; the column is end-aligned so the two lines line up
                // with the right edge next to the icons.
                TextButton(onClick = onOpenPatientInfoRequest) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(text = patientName, color = buttonsColor)
                        // Falls back from breed to the custom species name to the enum's name;
                        // with breed null and customSpeciesName "X" the subtitle reads "X".
                        Text(
                            text = breed ?: customSpeciesName ?: species.name,
                            color = buttonsColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // No icon is drawn for a null connection state, so the debug long-press is then
                // unreachable.
                if (connectionStateIcon != null) {
                    // The empty onClick makes a short tap do nothing, while a long press opens the
                    // debug values.
                    Icon(
                        imageVector = connectionStateIcon,
                        contentDescription = connectionStateMessage,
                        tint = buttonsColor,
                        modifier = Modifier
                            .size(iconSize)
                            .combinedClickable(onClick = {}, onLongClick = onShowDebugValuesLongClick)
                    )
                }

                if (isCompactLayout) {
                    // Toggles the menu, so a second tap closes it as well as opening it.
                    IconButton(onClick = { isMoreOptionsVisible = !isMoreOptionsVisible }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = null,
                            tint = buttonsColor,
                            modifier = Modifier.size(iconSize)
                        )
                    }
                    // Dismissing by tapping outside or pressing back only clears the flag; the
                    // option buttons keep their own callbacks.
                    DropdownMenu(
                        expanded = isMoreOptionsVisible,
                        onDismissRequest = { isMoreOptionsVisible = false }
                    ) {
                        // The buttons stay in a single horizontal row inside the menu rather than
                        // stacking vertically.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            optionButtons()
                        }
                    }
                } else {
                    optionButtons()
                }
            }
        }
    }
}

/**
 * Shows back and record controls and the elapsed acquisition time at the start of its slot, taking
 * the other weighted share of the parent Row.
 */
@Composable
fun RowScope.EcgTopLeftButtons(
    isIconsVisible: Boolean,
    acquisitionTotalTime: String,
    onRecordRequest: () -> Unit,
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition?,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color,
    onSaveBackRequest: () -> Unit,
    canRecord: Boolean,
) {
    val darkTheme = LocalIsDarkTheme.current
    // Animates the change between the light-theme, icons-visible colour and the ambient content
    // colour instead of switching instantly.
    val timeColor by animateColorAsState(
        if (isIconsVisible && !darkTheme) {
            // Used only when icons are visible in a light theme; in dark theme, or with icons
            // hidden, the current content colour is kept.
            MaterialTheme.colorScheme.inverseOnSurface
        } else {
            LocalContentColor.current
        }
    )

    BoxWithConstraints(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .fillMaxSize()
            .weight(1F)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When icons are hidden the back and record buttons leave the composition entirely,
            // and the time text moves to the start.
            if (isIconsVisible) {
                IconButton(onClick = onSaveBackRequest) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = buttonsColor,
                        modifier = Modifier.size(iconSize)
                    )
                }
                // canRecord false disables the button, so onRecordRequest is not called.
                IconButton(onClick = onRecordRequest, enabled = canRecord) {
                    // The progress lambda reads the animation state at draw time, so the painter
                    // follows the running animation; the recording state's name serves as the
                    // accessibility label.
                    Image(
                        painter = rememberLottiePainter(
                            composition = recordingLottieData,
                            progress = { recordingLottieProgress.progress }
                        ),
                        contentDescription = recordingState.name,
                        modifier = Modifier.size(iconSize)
                    )
                }
            }
            // Shown whether or not icons are visible, using the animated colour.
            Text(
                text = acquisitionTotalTime,
                color = timeColor
            )
        }
    }
}
