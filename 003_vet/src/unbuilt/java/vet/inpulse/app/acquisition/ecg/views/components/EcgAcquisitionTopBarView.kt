/*
 * Builds the top bar of the ECG acquisition screen as a stateless composable. Every value it shows
 * comes in as a parameter, and every user action goes back out through a callback. It first
 * derives a connection label and icon from the connection state and loads one recording animation.
 * It then lays out, in a single row, the left buttons, the heart rate in the centre, the right
 * buttons and a finish button. The button groups share one icon size and one button colour so they
 * stay visually consistent.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connection_state_connecting
import zalnenex.app.generated.resources.connection_state_disconnected
import zalnenex.app.generated.resources.connection_state_disconnecting
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.devicePicker.views.getIcon
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.miroza.core.device.friendlyName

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
    // The composition is parsed from JSON embedded in the app rather than from a file, and it is
    // remembered across recompositions. Both the composition and its looping progress are handed
    // only to the left button group, which receives the recording state alongside them.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(RecordingLottieData.json)
    }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(
        composition = recordingLottieData,
        iterations = Int.MAX_VALUE,
    )
    // These values are computed once here and passed to the left group, the right group and the
    // finish button, so all of them size and colour their icons the same way.
    val iconSize = 32.dp
    val buttonsColor = acquisitionButtonsColor

    // The `when` covers all four connection states with no else branch. For Connected, the
    // device's own friendly name is used. When that name is null, a name derived from the device
    // type is used instead. The other three states show localized strings.
    val connectionStateMessage = when (connectionState) {
        is DeviceConnectionState.Connected -> connectionState.deviceInfo.friendlyName ?: friendlyName(
            connectionState.deviceInfo.deviceType
        )
        is DeviceConnectionState.Connecting -> stringResource(Res.string.connection_state_connecting)
        is DeviceConnectionState.Disconnected -> stringResource(Res.string.connection_state_disconnected)
        is DeviceConnectionState.Disconnecting -> stringResource(Res.string.connection_state_disconnecting)
    }

    // Only Connected picks its icon from the connection interface, through getIcon. Every other
    // state uses a fixed icon, and Disconnected is shown as a warning.
    val connectionStateIcon: ImageVector = when (connectionState) {
        is DeviceConnectionState.Connected -> connectionState.iface.getIcon()
        is DeviceConnectionState.Disconnected -> Icons.Default.Warning
        is DeviceConnectionState.Connecting -> Icons.Default.Sensors
        is DeviceConnectionState.Disconnecting -> Icons.Default.SensorsOff
    }

    // With Arrangement.Start, the children appear from left to right in the order they are
    // declared below.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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

        // The arguments are positional: icon size, the heart rate text, and whether the bar is
        // currently beeping.
        EcgTopCenterHeartRate(iconSize, heartRate, isBeeping)

        // This width is handed to the right group as its threshold for switching to the icon-only
        // button layout.
        val compactIconLayoutWidth = 450.dp
        EcgTopRightButtons(
            isIconsVisible = isIconsVisible,
            connectionStateIcon = connectionStateIcon,
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            thresholdForIconOnlyButtonsLayout = compactIconLayoutWidth,
            connectionStateMessage = connectionStateMessage,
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

        // The finish button is shown only while the icons are visible, and it animates in and out
        // with them. Passing `this` gives the button content the enclosing
        // AnimatedVisibilityScope, so it can use the same transition.
        AnimatedVisibility(isIconsVisible) {
            finishButtonContent(
                onFinishRequest = onFinishRequest,
                iconSize = iconSize,
                buttonsColor = buttonsColor,
                animatedVisibilityScope = this,
            )
        }

    }
}
