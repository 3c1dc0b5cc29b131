/*
 * Builds the top bar of the ECG acquisition screen as one horizontal row of three groups: the
 * record, history and elapsed-time controls on the left, an animated heart-rate readout in the
 * middle, and patient, connection, battery, playback, filter and menu controls on the right. An
 * exit button sits at the far end. The entry composable owns the shared values: the icon size, the
 * button color and the recording Lottie composition with its looping progress. It passes them
 * down, together with the caller's state flags and callbacks, without changing them. The
 * isIconsVisible flag drives the fading of most buttons in every group. All user actions go back
 * out through the callbacks, and the only state kept here is whether the overflow menu is open.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.app.shared.views.BatteryInfoView
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionSpec

import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.theme.LocalIsDarkTheme
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.sound_off
import zalnenex.app.generated.resources.sound_on
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import zalnenex.app.generated.resources.record
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material.icons.filled.Timer

/*
 * Top bar of the ECG acquisition screen: lays out the left buttons, the heart
 * rate readout and the right buttons in a row, and shows the recording animation.
 */

@Suppress("LocalVariableName")
@Composable
fun EcgAcquisitionTopBarView(
    modifier: Modifier = Modifier,
    isIconsVisible: Boolean,
    recordingState: RecordingState,
    acquisitionTotalTime: String,
    heartRate: String,
    isPlaying: Boolean,
    isSoundOn: Boolean,
    isDarkMode: Boolean,
    connectionState: DeviceConnectionState,
    batteryInfo: BatteryInfoModel?,
    canRecord: Boolean,
    isBeeping: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onSaveBackRequest: () -> Unit,
    onRecordRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    onChangeFilter: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {

    // One size is shared by every icon in the bar, including the heart and the recording
    // animation, so the groups line up vertically; changing it here resizes all of them at once.
    val iconSize = 32.dp
    // Read once and handed to both button groups and the exit icon, so every tinted control uses
    // the same color whether shown or hidden.
    val buttonsColor = acquisitionButtonsColor
    // The composition is parsed from the bundled JSON string and is nullable until it is ready,
    // which is why the left group accepts a LottieComposition?.
    val recordingLottieData by rememberLottieComposition { LottieCompositionSpec.JsonString(RecordingLottieData.json) }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)

    // The left and right groups each use weight(1f), so they split equally whatever width is left
    // after the wrap-content heart rate and the exit column. With the exit button hidden the heart
    // rate is exactly centered; with it shown, the readout shifts left by half of the exit
    // column's width.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // The Lottie state object is passed rather than its current progress value, so the
        // frame-by-frame read happens inside the painter's lambda further down.
        EcgTopLeftButtons(
            isIconsVisible = isIconsVisible,
            acquisitionTotalTime = acquisitionTotalTime,
            onRecordRequest = onRecordRequest,
            recordingState = recordingState,
            iconSize = iconSize,
            recordingLottieData = recordingLottieData,
            recordingLottieProgress = recordingLottieProgress,
            buttonsColor = buttonsColor,
            onSaveBackRequest = onSaveBackRequest,
            canRecord = canRecord,
        )

        // This takes no weight, so its width comes from its content; the 48dp minimum on the text
        // keeps it from collapsing when the reading is short.
        EcgTopCenterHeartRate(
            iconSize = iconSize,
            heartRate = heartRate,
            isBeeping = isBeeping,
        )

        // This threshold is compared with the right group's own box width, not with the screen
        // width. For example, on a 1000dp bar with 150dp taken by the heart rate and exit button,
        // each side gets 425dp, which is below 450dp, so the right group switches to its compact
        // form.
        val compactIconLayoutWidth = 450.dp

        // The connection state is split into its icon and title here, so the right group never
        // handles the state object itself; a null icon is replaced with a warning icon further
        // down.
        EcgTopRightButtons(
            isIconsVisible = isIconsVisible,
            connectionStateIcon = connectionState.icon,
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            compactIconLayoutWidth = compactIconLayoutWidth,
            connectionStateMessage = connectionState.title,
            batteryInfo = batteryInfo,
            isSoundOn = isSoundOn,
            isDarkMode = isDarkMode,
            isPlaying = isPlaying,
            species = species,
            customSpeciesName = customSpeciesName,
            patientName = patientName,
            breed = breed,
            onOpenPatientInfoRequest = onOpenPatientInfoRequest,
            onPlayPauseRequest = onPlayPauseRequest,
            onToggleDarkMode = onToggleDarkMode,
            onToggleSound = onToggleSound,
            onShowDebugValuesLongClick = onShowDebugValuesLongClick,
            onChangeFilter = onChangeFilter,
            enterPipModeRequest = enterPipModeRequest,
        )

        // Called in RowScope, so the exit column grows and shrinks horizontally as well as fading.
        // That change in width moves the weighted groups and the heart rate while it animates.
        AnimatedVisibility(isIconsVisible) {

            // fillMaxHeight with centered arrangement keeps the exit icon vertically in line with
            // the other groups, whatever height the caller gives the bar.
            Column(
                modifier = Modifier.fillMaxHeight().padding(end = 2.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                InpTooltipView(contentDescription = "Exit") {
                    // Unlike the other buttons, this one has no enabled flag, so exiting stays
                    // possible even when recording is not allowed.
                    IconButton(onClick = onFinishRequest) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = buttonsColor,
                        )
                    }
                }
            }
        }
    }
}

// Heart-rate composable: a pulsing heart icon beside the rate text,
// coloured by the beeping state.

@Composable
fun EcgTopCenterHeartRate(
    iconSize: Dp,
    heartRate: String,
    isBeeping: Boolean,
) {

    // The icon grows to 1.5 times its size while isBeeping is true and springs back to 1 when it
    // turns false. Each beep therefore shows as a short pulse only if the caller turns the flag
    // off again.
    val heartRateIconScaleAnimation by animateFloatAsState(
        targetValue = if (isBeeping) 1.5f else 1f,
    )

    // The signal color is read once and used in two places: the beeping heart tint and the fill of
    // the rate text. The number therefore keeps this color even when the heart turns gray.
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal

    // This runs in step with the scale animation above, so the heart turns to the signal color
    // while it is enlarged and fades to gray as it shrinks.
    val heartRateIconColorAnimation by animateColorAsState(
        targetValue = if (isBeeping) ecgSignalColor else Color.Gray,
    )

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The heart icon and the number are centered on the same vertical line, so the icon's
            // scale-up grows around its center without moving the text's baseline.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Scaling is applied after size, so the larger heart draws beyond its 32dp layout
                // slot instead of taking more room in the row.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier
                        .size(iconSize)
                        .scale(heartRateIconScaleAnimation),
                    tint = heartRateIconColorAnimation,
                )
                // Stacking both texts in one Box at TopStart, with the same width rule, alignment
                // and style, makes the outline land exactly on the filled glyphs. If any of those
                // arguments is changed on one text and not the other, the outline drifts off the
                // fill.
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This is the filled layer. It is drawn first, so the white stroke text below
                    // paints over its edges.
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = ecgSignalColor,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // White outline drawn over the filled text
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            drawStyle = Stroke(
                                width = 1f,
                                miter = 2f,
                                join = StrokeJoin.Round,
                            )
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Left part of the ECG top bar: the record button (or the recording animation while recording),
 * the save-back action and the total acquisition time.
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
    // The theme flag comes from the composition local rather than from the caller's isDarkMode, so
    // the time color follows the theme actually applied to this subtree.
    val isDarkTheme = LocalIsDarkTheme.current

    // With icons hidden the time uses onSurface; with icons shown it uses inverseOnSurface in the
    // light theme and the inherited content color in the dark theme.
    val timeColor by animateColorAsState(
        if (!isIconsVisible) {
            MaterialTheme.colorScheme.onSurface
        } else if (!isDarkTheme) {
            MaterialTheme.colorScheme.inverseOnSurface
        } else {
            LocalContentColor.current
        }
    )
    // The record dot always stays on screen, so when the other icons hide, it switches to
    // onSurface to stay readable against the background that shows through.
    val recordIconColor by animateColorAsState(
        if (isIconsVisible) buttonsColor else MaterialTheme.colorScheme.onSurface
    )

    // weight(1f) here is the left half of the split made in the parent row. Spacing of 4dp
    // separates the record button, the history button and the time.
    Row(
        modifier = Modifier.fillMaxHeight().weight(1f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same callback fires whether or not a recording is running; starting versus stopping
        // is left to the caller. When canRecord is false, the button and its animation do not
        // react to taps.
        IconButton(onClick = onRecordRequest, enabled = canRecord) {
            // Only IDLE shows the static dot. Every other recording state shows the looping
            // animation, which has been running since the bar was first composed, so it may appear
            // mid-cycle.
            if (recordingState == RecordingState.IDLE) {
                Icon(
                    imageVector = Icons.Default.FiberManualRecord,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = recordIconColor,
                )
            } else {
                // The progress lambda is read by the painter when it draws, so only the painter is
                // invalidated on each animation frame, not this row.
                Image(
                    painter = rememberLottiePainter(
                        composition = recordingLottieData,
                        progress = { recordingLottieProgress.progress },
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
            }
        }
        // The history button hides with the other icons, while the record button and the time
        // always stay visible.
        AnimatedVisibility(isIconsVisible) {
            // This is gated by the same canRecord flag as the record button, so both become
            // unavailable together.
            IconButton(onClick = onSaveBackRequest, enabled = canRecord) {
                Icon(
                    imageVector = Icons.Default.History,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
            }
        }
        // The time string is shown exactly as received; its format is decided by the caller.
        Text(
            text = acquisitionTotalTime,
            color = timeColor,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Right part of the ECG top bar: patient, connection and battery, followed by play/pause, filter
 * settings and a menu with theme, sound and picture-in-picture. Below [compactIconLayoutWidth]
 * the patient names are hidden and only the icons stay.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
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
    // rememberSaveable keeps the overflow menu open or closed across activity recreation. Every
    // path that closes it goes through this variable.
    var isMoreOptionsVisible by rememberSaveable { mutableStateOf(false) }

    // weight(1f) is the right half of the parent's split. CenterEnd pushes the controls against
    // the exit button, so any space left over falls to their left.
    BoxWithConstraints(
        modifier = Modifier.fillMaxHeight().weight(1f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Because of BoxWithConstraints, maxWidth is this box's own allotted width. With a 400dp
        // box, 400 < 450 makes the layout compact.
        val isCompactLayout = maxWidth < compactIconLayoutWidth
        // The whole right group fades as one block, but the weighted box keeps its width when
        // hidden, so the heart rate does not move when these icons disappear.
        androidx.compose.animation.AnimatedVisibility(visible = isIconsVisible) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the name text depends on the compact flag; the species icon stays. The icon
                // lambda passes the color chosen by PatientInfoView into the function that
                // EcgTopRightButtonIcon returns for this species and size.
                PatientInfoView(
                    modifier = Modifier.clickable(onClick = onOpenPatientInfoRequest),
                    icon = { color -> EcgTopRightButtonIcon(species, iconSize)(color) },
                    text = patientName,
                    breed = breed,
                    customSpeciesName = customSpeciesName,
                    species = species,
                    contentColor = buttonsColor,
                    showNames = !isCompactLayout,
                )
                // A long click on the connection icon toggles the debug values.
                InpTooltipView(contentDescription = connectionStateMessage) {
                    // The empty onClick makes a plain tap on this icon do nothing, so only a long
                    // press has an effect.
                    Icon(
                        imageVector = connectionStateIcon ?: Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier
                            .size(iconSize)
                            .combinedClickable(onClick = {}, onLongClick = onShowDebugValuesLongClick),
                        tint = buttonsColor,
                    )
                }
                // No placeholder is left when battery data is null. The row simply gets narrower,
                // and the items to its left move right because the box aligns to the end.
                batteryInfo?.let { BatteryInfoView(batteryInfo = it, contentColor = buttonsColor) }
                // The icon shows the action a tap would take: Pause while playing, PlayArrow while
                // paused. isPlaying must therefore be updated by the caller after the callback for
                // the icon to change.
                IconButton(onClick = onPlayPauseRequest) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = buttonsColor,
                    )
                }
                // This only sends the request; no filter state is read or shown here.
                IconButton(onClick = onChangeFilter) {
                    Icon(
                        imageVector = Icons.Default.Tune,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = buttonsColor,
                    )
                }
                // The menu shares a Box with its trigger button, so the dropdown is anchored to
                // the button instead of to the whole right group.
                Box {
                    // Opening only sets the local flag; the caller is not notified until an item
                    // is chosen.
                    IconButton(onClick = { isMoreOptionsVisible = true }) {
                        Icon(
                            imageVector = Icons.Default.MoreHoriz,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = buttonsColor,
                        )
                    }
                    // Dismissing by tapping outside only closes the menu and calls no callback.
                    DropdownMenu(
                        expanded = isMoreOptionsVisible,
                        onDismissRequest = { isMoreOptionsVisible = false },
                    ) {
                        // Each item sets the flag to false before calling its callback, so the
                        // menu is already closing even if the callback leaves this screen, for
                        // example by entering picture-in-picture. The label and icon name the
                        // theme the app would switch to, chosen from the caller's isDarkMode.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = if (isDarkMode) stringResource(Res.string.light_theme)
                                    else stringResource(Res.string.dark_theme),
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode,
                                    contentDescription = null,
                                )
                            },
                            onClick = {
                                isMoreOptionsVisible = false
                                onToggleDarkMode()
                            },
                        )
                        // As with the theme item, the text names the result of the action, so
                        // "Sound off" appears while sound is on.
                        DropdownMenuItem(
                            text = { Text(if (isSoundOn) "Sound off" else "Sound on") },
                            leadingIcon = {
                                Icon(
                                    imageVector = if (isSoundOn) Icons.AutoMirrored.Filled.VolumeOff
                                    else Icons.AutoMirrored.Filled.VolumeUp,
                                    contentDescription = null,
                                )
                            },
                            onClick = {
                                isMoreOptionsVisible = false
                                onToggleSound()
                            },
                        )
                        // Unlike the two toggles above, this item always shows the same label and
                        // icon, since it does not depend on any state.
                        DropdownMenuItem(
                            text = { Text("Picture-in-picture") },
                            leadingIcon = { Icon(Icons.Default.PictureInPicture, contentDescription = null) },
                            onClick = {
                                isMoreOptionsVisible = false
                                enterPipModeRequest()
                            },
                        )
                    }
                }
            }
        }
    }
}
