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
    val iconSize = 32.dp
    val buttonsColor = acquisitionButtonsColor
    val connectionStateMessage = connectionState.getTitle()
    val connectionStateIcon = connectionState.getIcon()
    // The width above which hideable icons are shown inline rather than through the overflow menu.
    val COMPACT_TOOLBAR_THRESHOLD = 800.dp
    // Starts at 0 dp, so until the first size measurement arrives, showExtraIcons is false and the
    // overflow menu is offered instead of the inline icons.
    var toolbarWidth by remember { mutableStateOf(0.dp) }

    // These three actions are hideable; they appear inline or in the overflow depending on toolbar
    // width.
    val leftIconsCanHide by derivedStateOf {
        buildList {
            add(IconAction.Resource(Res.string.manage_infusions, Icons.Default.Medication, onEditDrugsInCourseRequest))
            add(IconAction.Resource(Res.string.manage_events, Icons.AutoMirrored.Default.Wysiwyg, onEditEventsRequest))
            add(IconAction.Resource(Res.string.partial_record, Icons.Default.Timeline, onChartPreviewRequest))
        }
    }

    val midIconsCanHide by derivedStateOf {
        buildList {
            // The icon follows isPlaying, so it shows the action the current state allows: Pause
            // while playing, PlayArrow otherwise.
            add(
                IconAction.Resource(
                    Res.string.play_pause,
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    onRequest = onPlayPauseAction,
                )
            )
            // The icon mirrors the current sound state, VolumeUp when on and VolumeOff when off.
            add(
                IconAction.Resource(
                    Res.string.sound_on_off,
                    if (isSoundOn) Icons.AutoMirrored.Default.VolumeUp else Icons.AutoMirrored.Default.VolumeOff,
                    onRequest = onSoundRequest,
                )
            )
        }
    }

    val rightIconsCanHide by derivedStateOf {
        buildList {
            // The connection entry only displays status, so its action is a no-op.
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
            // The picture-in-picture entry is added only on Android; on other platforms it appears
            // neither inline nor in the overflow.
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

    // In IDLE the left icons are left out of the overflow, matching the left group, which is never
    // shown inline while IDLE.
    val allIconsCanHide by derivedStateOf {
        when (recordingState) {
            RecordingState.IDLE -> midIconsCanHide + rightIconsCanHide
            else -> leftIconsCanHide + midIconsCanHide + rightIconsCanHide
        }
    }

    val density = LocalDensity.current

    Row(
        modifier = modifier
            .onSizeChanged {
                // onSizeChanged reports pixels; converting through the current density keeps the
                // comparison in dp against COMPACT_TOOLBAR_THRESHOLD.
                toolbarWidth = with(density) { it.width.toDp() }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Strictly greater than: at exactly 800 dp the toolbar counts as compact, so the extra
        // icons go to the overflow menu.
        val showExtraIcons by derivedStateOf { toolbarWidth > COMPACT_TOOLBAR_THRESHOLD }

        MonitorTopLeftButtons(
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            acquisitionTotalTime = acquisitionTotalTime,
            isTopBarVisible = isTopBarVisible,
            recordingState = recordingState,
            canRecord = canRecord,
            onRecordRequest = onRecordRequest,
            showMenu = showExtraIcons && recordingState != RecordingState.IDLE,
            leftIconsRowContent = {
                leftIconsRowContent(leftIconsCanHide, iconSize, buttonsColor)
            },
        )

        MonitorTopMidButtons(
            rowScope = this,
            isTopBarVisible = isTopBarVisible,
            buttonsColor = buttonsColor,
            inSnooze = inSnooze,
            onSnoozeAlertRequest = onSnoozeAlertRequest,
            showMenu = showExtraIcons,
            midIconsContent = {
                midIconsRowContent(midIconsCanHide, iconSize, buttonsColor)
            },
        )

        MonitorTopRightButtons(
            rowScope = this,
            buttonsColor = buttonsColor,
            isTopBarVisible = isTopBarVisible,
            iconSize = iconSize,
            batteryInfo = batteryInfo,
            showMenu = showExtraIcons,
            species = species,
            customSpeciesName = customSpeciesName,
            patientName = patientName,
            breed = breed,
            onOpenPatientInfoRequest = onOpenPatientInfoRequest,
            onFinishAcquisitionRequest = onFinishAcquisitionRequest,
            onAcquisitionSettingsRequest = onAcquisitionSettingsRequest,
            rightIconsContent = {
                rightIconsRowContent(rightIconsCanHide, onShowDebugValuesLongClick, iconSize, buttonsColor)
            },
            overFlowContent = if (!showExtraIcons) {
                {
                    overflowContent(allIconsCanHide, iconSize)
                }
            } else {
                null
            },
        )
    }
}
