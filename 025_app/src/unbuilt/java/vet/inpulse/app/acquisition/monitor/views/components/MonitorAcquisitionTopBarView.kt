/*
 * Draws the top bar of the acquisition monitor with Compose: record control and elapsed time,
 * playback, sound and snooze actions, the patient label, and session buttons. The main composable
 * builds three lists of optional icon actions (left, mid, right) and measures its own width with
 * onSizeChanged. It then compares that width with an 800 dp threshold. When the bar is wider, each
 * button group draws its own optional icons inline; when it is narrower, the combined list goes to
 * the right group, which shows it in a dropdown behind a more-options button. The recording state
 * picks the record icon and decides whether the left group's optional actions appear at all, while
 * top-bar visibility drives fade animations in each group. Further private composables and small
 * state read/write helpers offer other layouts of the same pieces.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.filled.Wysiwyg
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.manage_events
import zalnenex.app.generated.resources.manage_infusions
import zalnenex.app.generated.resources.partial_record
import zalnenex.app.generated.resources.play_pause
import zalnenex.app.generated.resources.sound_on_off
import zalnenex.app.generated.resources.dark_theme
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Text
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import zalnenex.app.generated.resources.add_marker
import zalnenex.app.generated.resources.chart
import zalnenex.app.generated.resources.record
import zalnenex.app.generated.resources.syringe
import io.github.alexzhirkevich.compottie.Compottie
import org.jetbrains.compose.resources.painterResource
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import vet.inpulse.app.shared.views.PatientInfoView

// Top bar of the acquisition monitor: left, middle and right button groups in a space-between row.
// When the toolbar is too narrow to show the extra icons inline, they are offered through an overflow menu.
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
    // One icon size is passed to every group and to the overflow content, so inline icons and
    // overflow icons are the same size.
    val iconSize = 32.dp
    // The theme color is read once here and handed down, so all three groups and the overflow
    // content use the same tint.
    val buttonsColor = acquisitionButtonsColor
    // The connection title and icon are worked out once per composition and used only by the first
    // entry of rightIconsCanHide.
    val connectionStateMessage = connectionState.getTitle()
    val connectionStateIcon = connectionState.getIcon()
    // The comparison below is strict: a bar of exactly 800 dp counts as compact. For example, 1600
    // px at density 2.0 is 800 dp, which is compact, while 1602 px is 801 dp, which shows the
    // extras inline.
    val COMPACT_TOOLBAR_THRESHOLD = 800.dp
    // Starts at 0 dp, so the first composition is always compact and uses the overflow menu until
    // onSizeChanged reports the real width and triggers a recomposition.
    var toolbarWidth by remember { mutableStateOf(0.dp) }

    // The list order sets the order of icons both inline and in the overflow menu. These three
    // actions are only offered while recording or paused: they are left out of allIconsCanHide in
    // IDLE, and the left group hides them in IDLE as well.
    val leftIconsCanHide by derivedStateOf {
        buildList {
            add(IconAction.Resource(Res.string.manage_infusions, Icons.Default.Medication, onEditDrugsInCourseRequest))
            add(IconAction.Resource(Res.string.manage_events, Icons.AutoMirrored.Default.Wysiwyg, onEditEventsRequest))
            add(IconAction.Resource(Res.string.partial_record, Icons.Default.Timeline, onChartPreviewRequest))
        }
    }

    // The icon reflects the current state, not the action to take next: with isPlaying true the
    // Pause icon is shown. Both values are plain parameters, so the list is rebuilt whenever the
    // caller recomposes with new flags.
    val midIconsCanHide by derivedStateOf {
        buildList {
            add(
                IconAction.Resource(
                    Res.string.play_pause,
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    onRequest = onPlayPauseAction,
                )
            )
            add(
                IconAction.Resource(
                    Res.string.sound_on_off,
                    if (isSoundOn) Icons.AutoMirrored.Default.VolumeUp else Icons.AutoMirrored.Default.VolumeOff,
                    onRequest = onSoundRequest,
                )
            )
        }
    }

    // The first entry only shows the connection state. Its empty onRequest makes it a label inside
    // a button slot rather than an action.
    val rightIconsCanHide by derivedStateOf {
        buildList {
            add(
                IconAction.Text(
                    text = connectionStateMessage,
                    icon = connectionStateIcon,
                    onRequest = {},
                )
            )
            add(
                IconAction.Resource(
                    Res.string.dark_theme,
                    Icons.Default.BrightnessMedium,
                    onRequest = onToggleDarkMode,
                ),
            )
            // Picture in Picture is added only on Android, so on other platforms the right list
            // has two entries instead of three.
            if (NativePlatform.current == KotlinPlatform.Android) {
                add(
                    IconAction.Text(
                        text = "Picture in Picture",
                        icon = Icons.Default.PictureInPicture,
                        onRequest = enterPipModeRequest
                    )
                )
            }
        }
    }

    // In IDLE the left list is left out, so each action ends up in exactly one place or none. For
    // example, on Android an idle session overflows 2 mid + 3 right = 5 entries, while a recording
    // session overflows 3 + 2 + 3 = 8.
    val allIconsCanHide by derivedStateOf {
        when (recordingState) {
            RecordingState.IDLE -> midIconsCanHide + rightIconsCanHide
            else -> leftIconsCanHide + midIconsCanHide + rightIconsCanHide
        }
    }

    // Captured outside the size callback because onSizeChanged reports pixels, and the threshold
    // is in dp.
    val density = LocalDensity.current

    Row(
        modifier = modifier
            .onSizeChanged {
                // Writing this state triggers a recomposition whenever the bar width changes,
                // which re-evaluates showExtraIcons. An unchanged width does not call this lambda
                // again.
                toolbarWidth = with(density) { it.width.toDp() }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decision is made inside the Row so it reads the width from the latest onSizeChanged
        // callback. All three groups receive the same flag, so switching modes moves every
        // optional icon together.
        val showExtraIcons by derivedStateOf { toolbarWidth > COMPACT_TOOLBAR_THRESHOLD }

        // The left group's inline extras also need a non-IDLE state. This matches allIconsCanHide,
        // so a wide idle bar shows the left actions neither inline nor in an overflow menu.
        MonitorTopLeftButtons(
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            acquisitionTotalTime = acquisitionTotalTime,
            isTopBarVisible = isTopBarVisible,
            recordingState = recordingState,
            canRecord = canRecord,
            onRecordRequest = onRecordRequest,
            showExtraIcons = showExtraIcons && recordingState != RecordingState.IDLE,
            extraIcons = {
                leftIconsRowContent(leftIconsCanHide, iconSize, buttonsColor)
            },
        )

        // The mid group gets its optional play/pause and sound icons under the same width rule,
        // while the snooze action is passed separately.
        MonitorTopMidButtons(
            isTopBarVisible = isTopBarVisible,
            buttonsColor = buttonsColor,
            inSnooze = inSnooze,
            onSnoozeAlertRequest = onSnoozeAlertRequest,
            showExtraIcons = showExtraIcons,
            extraIcons = {
                midIconsRowContent(midIconsCanHide, iconSize, buttonsColor)
            },
        )

        // Besides its own buttons, the right group hosts the overflow menu, so it is the only
        // group that receives the combined list.
        MonitorTopRightButtons(
            buttonsColor = buttonsColor,
            isTopBarVisible = isTopBarVisible,
            iconSize = iconSize,
            batteryInfo = batteryInfo,
            showExtraIcons = showExtraIcons,
            species = species,
            customSpeciesName = customSpeciesName,
            patientName = patientName,
            breed = breed,
            onOpenPatientInfoRequest = onOpenPatientInfoRequest,
            onFinishAcquisitionRequest = onFinishAcquisitionRequest,
            onAcquisitionSettingsRequest = onAcquisitionSettingsRequest,
            extraIcons = {
                rightIconsRowContent(rightIconsCanHide, onShowDebugValuesLongClick, iconSize, buttonsColor)
            },
            overflowMenuItemsContent = if (!showExtraIcons) {
                {
                    // The menu content gets the full combined list, so narrow layouts lose no
                    // action that wide layouts show inline.
                    overflowContent(allIconsCanHide, iconSize)
                }
            } else {
                // A null value tells MonitorTopRightButtons to hide the more-options button. It
                // derives isOverflowingState purely from whether this lambda is null.
                null
            },
        )
    }
}

/**
 * Chooses the record button's look from RecordingState. The same onRecordRequest callback is used
 * in every state, and the button is disabled whenever canRecord is false.
 */
@Composable
internal fun RecordStateIconView(
    iconSize: Dp,
    buttonsColor: Color,
    recordingState: RecordingState,
    canRecord: Boolean,
    onRecordRequest: () -> Unit,
) {
    // The animation is parsed from an embedded JSON string and remembered, so it is parsed once
    // rather than on every recomposition.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(RecordingLottieData.json)
    }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(
        recordingLottieData,
        iterations = Int.MAX_VALUE,
    )

    // The same callback runs in IDLE, RECORDING and PAUSED, so what a tap means depends on the
    // caller reading the current state.
    IconButton(
        enabled = canRecord,
        onClick = onRecordRequest
    ) {
        ProgressiveIconWrapper(MonitorAcquisitionResources.recordingStateBouncingdot) {
            // IDLE shows the start icon and RECORDING shows the pause icon, both tinted with
            // buttonsColor. PAUSED shows the looping Lottie animation, which is not tinted.
            when (recordingState) {
                RecordingState.IDLE -> Icon(
                    MonitorAcquisitionResources.RecordStartIcon,
                    modifier = Modifier.size(iconSize),
                    contentDescription = null,
                    tint = buttonsColor
                )
                RecordingState.RECORDING -> Icon(
                    MonitorAcquisitionResources.RecordPauseIcon,
                    modifier = Modifier.size(iconSize),
                    contentDescription = null,
                    tint = buttonsColor
                )
                // The Box fills the button and centers the animation so it sits where the static
                // icons would be.
                RecordingState.PAUSED -> Box(
                    Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                ) {
                    // The progress state is created on every composition, whatever the state, so
                    // the loop is already running when PAUSED is reached. Passing progress as a
                    // lambda defers reading the animated value to the painter.
                    Image(
                        painter = rememberLottiePainter(
                            composition = recordingLottieData,
                            progress = { recordingLottieProgress.value },
                        ),
                        modifier = Modifier.size(iconSize),
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

/**
 * Left group of the main bar: record control, elapsed time and, when allowed, the left optional
 * icons, followed by a fixed gap.
 */
@Composable
internal fun MonitorTopLeftButtons(
    iconSize: Dp,
    buttonsColor: Color,
    acquisitionTotalTime: String,
    isTopBarVisible: Boolean,
    // recording
    recordingState: RecordingState,
    canRecord: Boolean,
    onRecordRequest: () -> Unit,
    showExtraIcons: Boolean,
    extraIcons: @Composable RowScope.() -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the bar is hidden, the record button and time stay on screen in the onSurface
        // color, with no animation, so recording can still be controlled.
        if (!isTopBarVisible) {
            RecordStateIconView(
                iconSize = iconSize,
                buttonsColor = MaterialTheme.colorScheme.onSurface,
                recordingState = recordingState,
                canRecord = canRecord,
                onRecordRequest = onRecordRequest,
            )
            MonitorAcquisitionTotalTime(acquisitionTotalTime, color = MaterialTheme.colorScheme.onSurface)
        }
        // The visible variant fades in and out and uses buttonsColor. Only this variant can show
        // the optional icons.
        AnimatedVisibility(
            isTopBarVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecordStateIconView(
                    iconSize = iconSize,
                    buttonsColor = buttonsColor,
                    recordingState = recordingState,
                    canRecord = canRecord,
                    onRecordRequest = onRecordRequest,
                )

                MonitorAcquisitionTotalTime(acquisitionTotalTime, color = buttonsColor)

                // The caller only passes true while the bar is wide enough and a recording is not
                // idle.
                if (showExtraIcons) {
                    extraIcons()
                }
            }
        }
        // This gap is always present, whether or not the bar is visible, and keeps this group
        // apart from the mid group under SpaceBetween.
        Spacer(Modifier.width(16.dp))
    }
}

/**
 * Draws a timer icon next to the elapsed time. The string is shown as given, so the caller owns
 * its formatting.
 */
@Composable
fun MonitorAcquisitionTotalTime(
    acquisitionTotalTime: String,
    color: Color
) {
    // The 8 dp spacing separates the timer icon from the text, and both use the same color.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            Icons.Default.Timer,
            contentDescription = null,
            tint = color
        )
        Text(
            text = acquisitionTotalTime,
            color = color,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Right group of the main bar: patient label, inline extras, settings, the optional overflow menu,
 * patient info and finish buttons, in that order.
 */
@Composable
fun RowScope.MonitorTopRightButtons(
    buttonsColor: Color,
    isTopBarVisible: Boolean,
    iconSize: Dp,
    batteryInfo: BatteryInfoModel?,
    showExtraIcons: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onAcquisitionSettingsRequest: () -> Unit,
    extraIcons: @Composable RowScope.() -> Unit,
    overflowMenuItemsContent: (@Composable ColumnScope.() -> Unit)?,
) {
    // The user-controlled open flag of the overflow menu. It survives recompositions but is only
    // read through showOverflowMenuState.
    val isMoreOptionsVisibleState = remember { mutableStateOf(false) }
    // Keyed on the lambda, so a new content lambda from the caller rebuilds this state. It is true
    // exactly when overflow content was provided.
    val isOverflowingState = remember(overflowMenuItemsContent) {
        derivedStateOf { overflowMenuItemsContent != null }
    }
    // Only the calculation is remembered; the derived state itself is recreated on each composition.
    val showOverflowMenuState = derivedStateOf(
        remember(overflowMenuItemsContent) {
            { overflowMenuItemsContent != null && isMoreOptionsVisibleState.value }
        }
    )

    // The whole right group, including any open menu anchor, fades out when the top bar is hidden.
    AnimatedVisibility(
        visible = isTopBarVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Scales.Padding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sets labelSmall in buttonsColor as the default style, so the breed text below picks
            // up the color without its own color argument.
            ProvideTextStyle(value = MaterialTheme.typography.labelSmall.copy(color = buttonsColor)) {
                // Capping the label column at 200 dp makes long patient names ellipsize instead of
                // pushing the buttons off the bar.
                val maxLabelWidth = 200.dp
                Column(
                    modifier = Modifier.widthIn(max = maxLabelWidth),
                ) {
                    Text(
                        text = patientName,
                        style = MaterialTheme.typography.labelSmall,
                        color = buttonsColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Scales.Padding2),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only null skips breed, so an empty breed string shows as empty text.
                        // With breed null, a blank customSpeciesName such as "  " falls through to
                        // species.label.
                        Text(
                            text = when {
                                // Breed takes priority over both species sources whenever it is
                                // not null.
                                breed != null -> breed
                                !customSpeciesName.isNullOrBlank() -> customSpeciesName
                                else -> species.label
                            },

                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.basicMarquee(),
                            textAlign = TextAlign.Center,
                        )

                        // The species icon uses the shared iconSize and buttonsColor, so it
                        // matches the buttons next to it.
                        Icon(
                            painter = painterResource(getIconOf(species)),
                            null,
                            tint = buttonsColor,
                            modifier = Modifier.size(iconSize)
                        )
                    }
                }
            }

            // Inline extras appear only in wide mode. In narrow mode the same actions are reached
            // through the overflow menu below.
            if (showExtraIcons) {
                extraIcons()
            }

            // The settings button is shown in both modes.
            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.Tune),
                contentDescription = stringResource(R.string.acq_top_icon_settings_content_description),
                iconColor = buttonsColor,
                onClick = onAcquisitionSettingsRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )

            // Present only when overflow content was passed, which the main bar does only in
            // compact mode.
            if (isOverflowingState.value) {
                Box {
                    // Tapping toggles the open flag, so a second tap on the same button closes the
                    // menu.
                    FlatIconButton(
                        icon = IconAction.Resource(Icons.Default.MoreVert),
                        contentDescription = stringResource(R.string.acq_top_icon_more_content_description),
                        iconColor = buttonsColor,
                        onClick = { isMoreOptionsVisibleState.value = !isMoreOptionsVisibleState.value },
                        clickProperties = IconButtonDefaults.ClickProperties(
                            iconSize = iconSize,
                        )
                    )

                    // Expanded only while content exists and the flag is set. Dismissing, for
                    // example by tapping outside, clears the flag so the next tap opens the menu
                    // again.
                    DropdownMenu(
                        showOverflowMenuState.value,
                        onDismissRequest = {
                            isMoreOptionsVisibleState.value = false
                        },
                        offset = DpOffset(x = 0.dp, y = Scales.Padding)
                    ) {
                        // The menu lays its entries out horizontally with half padding between
                        // them, inside the DropdownMenu's column.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickableNoEffect(null) { }
                                .padding(
                                    horizontal = Scales.PaddingHalf,
                                    vertical = Scales.PaddingHalf,
                                ),
                            horizontalArrangement = Arrangement.spacedBy(Scales.PaddingHalf),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The content expects a ColumnScope, so the DropdownMenu's own scope
                            // is passed explicitly, even though the entries sit inside this Row.
                            overflowMenuItemsContent?.invoke(this@DropdownMenu)
                        }
                    }
                }
            }

            // Patient info and finish are always the last two buttons, after the overflow button
            // when it is present.
            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.PersonRemove),
                contentDescription = stringResource(R.string.acq_top_icon_patient_info_content_description),
                iconColor = buttonsColor,
                onClick = onOpenPatientInfoRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )

            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.Power),
                contentDescription = stringResource(R.string.acq_top_icon_finish_acq_content_description),
                iconColor = buttonsColor,
                onClick = onFinishAcquisitionRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )
        }
    }
}

/**
 * A separate layout for the left side with a different parameter list. Optional patient and edit
 * icons surround a record button that is always visible, and they all follow showExtraButtonsBar.
 */
@Composable
private fun MonitorTopLeftButtons(
    showExtraButtonsBar: Boolean,
    buttonsColor: Color,
    iconSize: Dp,
    recordingState: RecordingState,
    canRecord: Boolean,
    species: KnownSpecies,
    customSpeciesName: String,
    onOpenPatientInfoRequest: () -> Unit,
    onRecordRequest: () -> Unit,
    onEditDrugsInCourseRequest: () -> Unit,
    onEditEventsRequest: () -> Unit,
    onChartPreviewRequest: () -> Unit,
    extraIcons: @Composable RowScope.() -> Unit
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    // The start padding belongs to the animated block, so the space disappears when the block is
    // hidden.
    AnimatedVisibility(
        modifier = Modifier.padding(start = PaddingNormal),
        visible = showExtraButtonsBar,
        enter = EnterAnimation,
        exit = ExitAnimation
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The patient icon opens patient info and appears only together with the rest of the
            // extra bar.
            PatientIconView(
                isRemote = false,
                species = species,
                customSpeciesName = customSpeciesName,
                buttonsColor = buttonsColor,
                stroke = IconStrokeTight,
                onClick = onOpenPatientInfoRequest,
            )
            // The caller's extra icons need both the extra bar flag and a tablet type other than
            // TabletType.None.
            AnimatedVisibility(
                visible = getTabletType() != TabletType.None,
                enter = EnterAnimation,
                exit = ExitAnimation
            ) {
                // Caller-provided icons laid out in a row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    extraIcons()
                }
            }
            // The rule separates the patient block from the record button that follows.
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
        }
    }
    // Outside any AnimatedVisibility, so the record button stays while the bars around it fade.
    RecordStateIconView(
        iconSize = iconSize,
        buttonsColor = buttonsColor,
        recordingState = recordingState,
        canRecord = canRecord,
        onRecordRequest = onRecordRequest
    )
    // The drug, event and chart buttons use the same flag as the patient block, so both sides of
    // the record button appear and disappear together.
    AnimatedVisibility(
        visible = showExtraButtonsBar,
        enter = EnterAnimation,
        exit = ExitAnimation
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The rule separates the record button from the syringe button.
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
            // These edit buttons use drawable resources tinted with buttonsColor and have no
            // content description.
            IconButton(onClick = onEditDrugsInCourseRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.syringe),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
            // The rule separates the drug button from the event button.
            VerticalRule(color = buttonsColor.copy(alpha = AlphaLow))
            IconButton(onClick = onEditEventsRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.add_marker),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
            IconButton(onClick = onChartPreviewRequest) {
                Icon(
                    modifier = Modifier.size(iconSize),
                    painter = painterResource(Res.drawable.chart),
                    contentDescription = null,
                    tint = buttonsColor
                )
            }
        }
    }
}

// Top-left row of the monitor top bar: record state, optional extra icons and the total time.
@Composable
private fun MonitorTopLeftButtonsContent(
    iconSize: Dp,
    recordingState: RecordingState,
    canRecord: Boolean,
    acquisitionTotalTime: String,
    buttonsColor: Color,
    showExtraIcons: Boolean,
    extraIcons: @Composable RowScope.() -> Unit,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedVisibilityScope,
    onRecordRequest: () -> Unit
) {
    // The order here is record button, then animated extras, then the total time, so the time
    // shifts right when the extras expand.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RecordStateIconView(
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            recordingState = recordingState,
            canRecord = canRecord,
            onRecordRequest = onRecordRequest
        )
        // Uses AnimatedVisibility's default enter and exit transitions and passes its scope on to
        // the extras wrapper.
        AnimatedVisibility(
            visible = showExtraIcons
        ) {
            MonitorTopLeftButtonsExtraIcons(extraIcons, this)
        }
        MonitorAcquisitionTotalTime(acquisitionTotalTime, buttonsColor)
    }
}

/**
 * Wraps the mid extras in a top-aligned row. The scope argument is only accepted, not used.
 */
@Composable
private fun MonitorTopMidButtonsExtraIcons(
    extraIcons: @Composable RowScope.() -> Unit,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedVisibilityScope
) {
    Row(verticalAlignment = Alignment.Top) {
        extraIcons()
    }
}

/**
 * Snooze stays tappable while active. Only the tint changes, to half of buttonsColor's alpha: an
 * opaque color is drawn at alpha 0.5.
 */
@Composable
private fun MonitorTopMidSnoozeButton(
    onSnoozeAlertRequest: () -> Unit,
    inSnooze: Boolean,
    buttonsColor: Color
) {
    IconButton(
        onClick = onSnoozeAlertRequest
    ) {
        Icon(
            imageVector = Icons.Default.Snooze,
            contentDescription = null,
            tint = if (inSnooze) buttonsColor.copy(alpha = .5f) else buttonsColor
        )
    }
}

/**
 * Reading .value inside a composable subscribes the caller, so a change to the flag recomposes the
 * caller.
 */
private fun readMoreOptionsVisible(
    isMoreOptionsVisible: MutableState<Boolean>,
): Boolean = isMoreOptionsVisible.value

/**
 * Writes go straight to the shared MutableState, so every reader of the same state object sees the
 * new value.
 */
private fun writeMoreOptionsVisible(
    isMoreOptionsVisible: MutableState<Boolean>,
    visible: Boolean,
) {
    isMoreOptionsVisible.value = visible
}

/**
 * Same subscription rule as readMoreOptionsVisible, for the derived overflow flag.
 */
private fun readIsOverflowing(isOverflowing: State<Boolean>): Boolean = isOverflowing.value

/**
 * Read by the DropdownMenu below to decide whether it is expanded.
 */
private fun readShowOverflowMenu(showOverflowMenu: State<Boolean>): Boolean = showOverflowMenu.value

/**
 * Another right-side layout, taking its menu and overflow state from the caller. A clickable
 * patient view comes first, then animated extras, settings, an optional overflow menu, and finish.
 */
@Composable
private fun monitorTopRightButtonsContent(
    patientName: String,
    onOpenPatientInfoRequest: () -> Unit,
    breed: String?,
    customSpeciesName: String?,
    species: KnownSpecies?,
    buttonsColor: Color,
    showExtraIcons: Boolean,
        onAcquisitionSettingsRequest: () -> Unit,
    overflowMenuItemsContent: (@Composable ColumnScope.() -> Unit)?,
    onFinishAcquisitionRequest: () -> Unit,
    iconSize: Dp,
    isOverflowing: State<Boolean>,
    batteryInfo: BatteryInfoModel?,
    extraIcons: @Composable AnimatedVisibilityScope.() -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    showOverflowMenu: State<Boolean>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before clickable, so the ripple follows the medium shape. padding comes after
        // it, so the 4 dp around the patient info is part of the tap area.
        val patientModifier = Modifier.clip(MaterialTheme.shapes.medium)
            .clickable(onClick = remember(onOpenPatientInfoRequest) { { onOpenPatientInfoRequest.invoke() } })
            .padding(4.dp)
        // Keyed remember keeps the same click lambda until onOpenPatientInfoRequest changes, which
        // avoids a new modifier on every recomposition.
        PatientInfoView(
            modifier = patientModifier,
            icon = {
                monitorTopRightButtonsPatientInfoContent(
                    species = species,
                    iconSize = iconSize,
                )
            },
            name = patientName.ifBlank { "-" },
            breed = breed,
            customSpecies = customSpeciesName,
            species = species,
            color = buttonsColor,
            transitionOnlyAnimators = !readIsOverflowing(isOverflowing),
        )
        // The extras block receives this AnimatedVisibility scope, so its content can use the
        // running transition.
        AnimatedVisibility(
            visible = showExtraIcons,
        ) {
            monitorTopRightButtonsExtraIcons(
                batteryInfo = batteryInfo,
                buttonsColor = buttonsColor,
                extraIcons = extraIcons,
                animatedVisibilityScope = this,
            )
        }
        IconButton(
            onClick = onAcquisitionSettingsRequest,
        ) {
            monitorTopRightButtonsSettingsIcon(
                iconSize,
                buttonsColor
            )
        }
        // The button appears only when overflow content is given. Unlike the MoreVert button
        // above, a tap always opens the menu, and closing is left to onDismissRequest.
        overflowMenuItemsContent?.let { overflowMenuItemsContent ->
            IconButton(
                onClick = remember { { writeMoreOptionsVisible(isMoreOptionsVisible, true) } },
            ) {
                Icon(
                    imageVector = Icons.Default.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
                // Placed inside the button's content so the menu anchors to the overflow button.
                // Expanded follows showOverflowMenu, which the caller supplies.
                DropdownMenu(
                    expanded = readShowOverflowMenu(showOverflowMenu),
                    onDismissRequest = remember { { writeMoreOptionsVisible(isMoreOptionsVisible, false) } },
                    content = overflowMenuItemsContent,
                )
            }
        }
        // The finish button is always last and uses the exit icon at the shared size and tint.
        IconButton(
            onClick = onFinishAcquisitionRequest,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = buttonsColor,
            )
        }
    }
}
