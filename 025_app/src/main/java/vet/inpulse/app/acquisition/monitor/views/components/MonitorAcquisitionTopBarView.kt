/*
 * Draws the monitor acquisition top bar as one row. Its left side, the record button and the
 * elapsed time, is always shown, and its right side appears or hides with isTopBarVisible. The
 * caller owns all data, and every action button only invokes a lambda passed in. The one piece of
 * state held here is whether the overflow menu is open. The width measured by BoxWithConstraints
 * decides whether four of the actions sit in the row or in the overflow menu, while dark theme and
 * picture-in-picture are always in the menu; the private TopBarIconButton gives each icon the same
 * size and tint.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NotificationsPaused
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.Compottie
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.ecg.views.components.EcgTopRightButtonIcon
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_settings
import zalnenex.app.generated.resources.alerts_are_snoozed
import zalnenex.app.generated.resources.chart_preview
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.exit
import zalnenex.app.generated.resources.manage_events
import zalnenex.app.generated.resources.manage_infusions
import zalnenex.app.generated.resources.picture_in_picture
import zalnenex.app.generated.resources.snooze_alerts

/**
 * Top bar of the monitor (anesthetic) acquisition: record control and total time on the left,
 * patient, connection, battery and the acquisition actions on the right. The actions hide with
 * [isTopBarVisible]; below 800 dp the less used ones move to the overflow menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MonitorAcquisitionTopBarView(
    modifier: Modifier = Modifier,
    recordingState: RecordingState,
    isTopBarVisible: Boolean,
    acquisitionTotalTime: String,
    isPlaying: Boolean,
    isSoundOn: Boolean,
    inSnooze: Boolean,
    batteryInfo: BatteryInfoModel?,
    connectionState: DeviceConnectionState,
    canRecord: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    onRecordRequest: () -> Unit,
    onEditDrugsInCourseRequest: () -> Unit,
    onEditEventsRequest: () -> Unit,
    onChartPreviewRequest: () -> Unit,
    onPlayPauseAction: () -> Unit,
    onSoundRequest: () -> Unit,
    onSnoozeAlertRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onAcquisitionSettingsRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {
    // One size shared by every icon, the animated record image included, so the static dot and the
    // animation occupy the same square and the row does not shift when recording starts or stops.
    val iconSize = 32.dp
    val buttonsColor = acquisitionButtonsColor
    // The connection title becomes the tooltip text of the connection icon, and the icon below is
    // its glyph; both are read again whenever a new connectionState is passed in.
    val connectionStateMessage = connectionState.title
    val connectionStateIcon = connectionState.icon
    // The recording animation is built from a JSON string embedded in the app, so it is parsed
    // locally rather than loaded from a file or the network.
    val recordingLottieData by rememberLottieComposition { LottieCompositionSpec.JsonString(RecordingLottieData.json) }
    // The animation loops forever and is created even while the state is IDLE, because this call
    // is unconditional; only the Image in the non-IDLE branch actually displays it.
    val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Compottie.IterateForever)
    // rememberSaveable keeps the menu open or closed across configuration changes such as
    // rotation. The More button sets it to true, and dismissal or any item click sets it back to
    // false.
    var isMoreOptionsVisible by rememberSaveable { mutableStateOf(false) }

    BoxWithConstraints(modifier = modifier) {
        // The comparison is strict, so exactly 800 dp counts as compact. At 800 dp the four extra
        // actions move into the menu, which then holds six items; at 801 dp they sit in the row,
        // and the menu keeps only dark theme and picture-in-picture.
        val showExtraIcons = maxWidth > COMPACT_TOOLBAR_THRESHOLD
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: record control and the recorded time.
            IconButton(onClick = onRecordRequest, enabled = canRecord) {
                // Only IDLE shows the static red dot; every other RecordingState shows the looping
                // animation. The button stays clickable in both cases unless canRecord is false.
                if (recordingState == RecordingState.IDLE) {
                    Icon(
                        imageVector = Icons.Default.FiberManualRecord,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = buttonsColor,
                    )
                } else {
                    // Progress is passed as a lambda, so the current frame value is read when the
                    // painter asks for it, not captured once at composition.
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
            // The time string is shown exactly as the caller formats it.
            Text(
                text = acquisitionTotalTime,
                style = MaterialTheme.typography.titleMedium,
            )

            // This weighted empty box takes all leftover width, pushing everything after it to the
            // right edge.
            Box(Modifier.weight(1f))

            // Only the right-hand group is animated. The record button and time stay visible
            // whatever isTopBarVisible is.
            AnimatedVisibility(isTopBarVisible) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // PatientInfoView shows patient names only on the wide layout. The species
                    // icon is built with the species and size first, then invoked with whatever
                    // color PatientInfoView supplies.
                    PatientInfoView(
                        modifier = Modifier.clickable(onClick = onOpenPatientInfoRequest),
                        icon = { color -> EcgTopRightButtonIcon(species, iconSize)(color) },
                        text = patientName,
                        breed = breed,
                        customSpeciesName = customSpeciesName,
                        species = species,
                        contentColor = buttonsColor,
                        showNames = showExtraIcons,
                    )
                    // A long click on the connection icon toggles the debug values.
                    InpTooltipView(contentDescription = connectionStateMessage) {
                        // A short tap is given an empty handler, so only the long click does
                        // anything.
                        Icon(
                            imageVector = connectionStateIcon,
                            contentDescription = null,
                            modifier = Modifier
                                .size(iconSize)
                                .combinedClickable(onClick = {}, onLongClick = onShowDebugValuesLongClick),
                            tint = buttonsColor,
                        )
                    }
                    // When battery info is null, no battery view is drawn and the rest of the row
                    // closes up.
                    batteryInfo?.let { BatteryInfoView(batteryInfo = it, contentColor = buttonsColor) }
                    // The icon shows the action that is currently running, a pause glyph while
                    // playing, and it has no tooltip.
                    TopBarIconButton(
                        icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        iconSize = iconSize,
                        tint = buttonsColor,
                        onClick = onPlayPauseAction,
                    )
                    // The icon mirrors the current sound state rather than the action a tap will
                    // take.
                    TopBarIconButton(
                        icon = if (isSoundOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        iconSize = iconSize,
                        tint = buttonsColor,
                        onClick = onSoundRequest,
                    )
                    // The tooltip text and the glyph both switch on inSnooze, so the label and
                    // icon always agree.
                    InpTooltipView(
                        contentDescription = if (inSnooze) stringResource(Res.string.alerts_are_snoozed)
                        else stringResource(Res.string.snooze_alerts),
                    ) {
                        TopBarIconButton(
                            icon = if (inSnooze) Icons.Default.NotificationsPaused else Icons.Default.Snooze,
                            iconSize = iconSize,
                            tint = buttonsColor,
                            onClick = onSnoozeAlertRequest,
                        )
                    }
                    // On wide layouts these four actions appear inline, each wrapped in a tooltip.
                    // The overflow menu below skips them under the opposite condition, so each
                    // action appears in exactly one place.
                    if (showExtraIcons) {
                        InpTooltipView(contentDescription = stringResource(Res.string.manage_infusions)) {
                            TopBarIconButton(Icons.Default.LocalPharmacy, iconSize, buttonsColor, onEditDrugsInCourseRequest)
                        }
                        InpTooltipView(contentDescription = stringResource(Res.string.manage_events)) {
                            TopBarIconButton(Icons.Default.Event, iconSize, buttonsColor, onEditEventsRequest)
                        }
                        InpTooltipView(contentDescription = stringResource(Res.string.chart_preview)) {
                            TopBarIconButton(Icons.Default.BarChart, iconSize, buttonsColor, onChartPreviewRequest)
                        }
                        InpTooltipView(contentDescription = stringResource(Res.string.acquisition_settings)) {
                            TopBarIconButton(Icons.Default.Settings, iconSize, buttonsColor, onAcquisitionSettingsRequest)
                        }
                    }
                    // The Box anchors the dropdown to the More button, so the menu opens next to
                    // it.
                    Box {
                        // The More button only opens the menu and calls none of the caller's
                        // lambdas.
                        TopBarIconButton(Icons.Default.MoreHoriz, iconSize, buttonsColor) { isMoreOptionsVisible = true }
                        DropdownMenu(
                            expanded = isMoreOptionsVisible,
                            onDismissRequest = { isMoreOptionsVisible = false },
                        ) {
                            // The helper returns a composable lambda that each line below invokes
                            // at once with (). Each item closes the menu before running its
                            // action, so the menu is already closed if the action opens another
                            // screen.
                            fun item(text: String, icon: ImageVector, action: () -> Unit): @Composable () -> Unit = {
                                DropdownMenuItem(
                                    text = { Text(text) },
                                    leadingIcon = { Icon(icon, contentDescription = null) },
                                    onClick = {
                                        isMoreOptionsVisible = false
                                        action()
                                    },
                                )
                            }
                            // This is the compact counterpart of the inline block above, with the
                            // same four actions, icons and strings.
                            if (!showExtraIcons) {
                                item(stringResource(Res.string.manage_infusions), Icons.Default.LocalPharmacy, onEditDrugsInCourseRequest)()
                                item(stringResource(Res.string.manage_events), Icons.Default.Event, onEditEventsRequest)()
                                item(stringResource(Res.string.chart_preview), Icons.Default.BarChart, onChartPreviewRequest)()
                                item(stringResource(Res.string.acquisition_settings), Icons.Default.Settings, onAcquisitionSettingsRequest)()
                            }
                            // Dark theme and picture-in-picture are in the menu at every width.
                            item(stringResource(Res.string.dark_theme), Icons.Default.DarkMode, onToggleDarkMode)()
                            item(stringResource(Res.string.picture_in_picture), Icons.Default.PictureInPicture, enterPipModeRequest)()
                        }
                    }
                }
            }

            // The exit button has its own AnimatedVisibility with the same flag. It hides together
            // with the right-hand group but animates as a separate element.
            AnimatedVisibility(isTopBarVisible) {
                InpTooltipView(contentDescription = stringResource(Res.string.exit)) {
                    TopBarIconButton(Icons.AutoMirrored.Filled.ArrowBack, iconSize, buttonsColor, onFinishAcquisitionRequest)
                }
            }
        }
    }
}

/**
 * All top bar icons share this wrapper: the given size and tint, and no content description of its
 * own. Some callers above wrap it in InpTooltipView to give it a text.
 */
@Composable
private fun TopBarIconButton(
    icon: ImageVector,
    iconSize: Dp,
    tint: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/**
 * Width used by the BoxWithConstraints check. Only a width strictly greater than this shows the
 * four extra actions inline.
 */
private val COMPACT_TOOLBAR_THRESHOLD = 800.dp
