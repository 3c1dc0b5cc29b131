/*
 * Builds parts of the ECG acquisition top bar: a preview of the full bar, a finish icon button, a
 * width check and the content of the right-hand button area. The box content writes its measured
 * maxWidth into a caller-owned MutableState, and isEcgTopRightButtonsWidthBelow reads that state
 * to compare it with a threshold. The box content then fades the right-hand buttons in or out and
 * hands every value and callback on to ecgTopRightButtonsContent. The compact-layout flag and the
 * more-options flag travel as State objects, not plain values, so whoever reads them sees later
 * changes.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Renders the whole bar with fixed sample data: connected device, battery at 80 and not charging,
 * not recording, and every callback a no-op.
 */
@Preview
@Composable
fun EcgAcquisitionTopBarViewPreview() {
    // The bar reads colours and typography from the surrounding theme, so the preview wraps it in
    // MaterialTheme.
    MaterialTheme {
        EcgAcquisitionTopBarView(
            modifier = Modifier,
            isIconsVisible = true,
            recordingState = RecordingState.NOT_RECORDING,
            acquisitionTotalTime = "00:00",
            heartRate = "120",
            isPlaying = true,
            isSoundOn = true,
            isDarkMode = false,
            connectionState = DeviceConnectionState.CONNECTED,
            batteryInfo = BatteryInfoModel(level = 80, isCharging = false),
            canRecord = true,
            isBeeping = false,
            species = KnownSpecies.DOG,
            customSpeciesName = "",
            patientName = "Patient",
            breed = "Breed",
            onOpenPatientInfoRequest = {},
            onPlayPauseRequest = {},
            onSaveBackRequest = {},
            onRecordRequest = {},
            onFinishRequest = {},
            onToggleSound = {},
            onToggleDarkMode = {},
            onShowDebugValuesLongClick = {},
            onChangeFilter = {},
            enterPipModeRequest = {},
        )
    }
}

/**
 * Clicking calls onFinishRequest directly, with no confirmation step in between.
 */
@Composable
private fun ecgAcquisitionTopBarViewFinishButton(
    buttonsColor: Color,
    iconSize: Dp,
    onFinishRequest: () -> Unit,
) {
    IconButton(onClick = onFinishRequest) {
        // The icon has no content description, and it uses the same tint and size as the other
        // top-bar buttons passed in by the caller.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = buttonsColor,
        )
    }
}

// True while the measured right side of the top bar is narrower than the given threshold
private fun isEcgTopRightButtonsWidthBelow(
    threshold: Dp,
    rightSideTopBarComponentWidth: State<Dp>,
): Boolean = rightSideTopBarComponentWidth.value < threshold

/**
 * The BoxWithConstraintsScope receiver supplies maxWidth for the shared width state. For example,
 * if maxWidth is 300.dp, a later isEcgTopRightButtonsWidthBelow(360.dp, state) returns true. The
 * write happens on every composition of this box, so readers always see the width from the most
 * recent layout pass.
 */
@Composable
private fun BoxWithConstraintsScope.ecgTopRightButtonsBoxContent(
    rowScope: RowScope,
    isIconsVisible: Boolean,
    rightSideTopBarComponentWidth: MutableState<Dp>,
    onChangeFilter: () -> Unit,
    patientName: String,
    onOpenPatientInfoRequest: () -> Unit,
    breed: String,
    customSpeciesName: String,
    species: KnownSpecies,
    buttonsColor: Color,
    connectionStateIcon: ImageVector,
    onShowDebugValuesLongClick: () -> Unit,
    iconSize: Dp,
    batteryInfo: BatteryInfoModel,
    isCompactLayout: State<Boolean>,
    connectionStateMessage: String,
    onPlayPauseRequest: () -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    isPlaying: Boolean,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    isSoundOn: Boolean,
) {
    // Updating state to the latest available width
    rightSideTopBarComponentWidth.value = maxWidth

    // The receiver here is BoxWithConstraintsScope, so entering rowScope makes the RowScope
    // overload of AnimatedVisibility apply.
    with(rowScope) {
        // Only fades are given, which replaces the overload's default horizontal expand and
        // shrink. Once the exit fade ends, the buttons leave composition.
        AnimatedVisibility(
            visible = isIconsVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // All arguments pass through unchanged, so the state objects stay the same ones the
            // caller holds.
            ecgTopRightButtonsContent(
                onChangeFilter = onChangeFilter,
                patientName = patientName,
                onOpenPatientInfoRequest = onOpenPatientInfoRequest,
                breed = breed,
                customSpeciesName = customSpeciesName,
                species = species,
                buttonsColor = buttonsColor,
                connectionStateIcon = connectionStateIcon,
                onShowDebugValuesLongClick = onShowDebugValuesLongClick,
                iconSize = iconSize,
                batteryInfo = batteryInfo,
                isCompactLayout = isCompactLayout,
                connectionStateMessage = connectionStateMessage,
                onPlayPauseRequest = onPlayPauseRequest,
                isMoreOptionsVisible = isMoreOptionsVisible,
                isPlaying = isPlaying,
                onToggleDarkMode = onToggleDarkMode,
                onToggleSound = onToggleSound,
                enterPipModeRequest = enterPipModeRequest,
                isDarkMode = isDarkMode,
                isSoundOn = isSoundOn,
            )
        }
    }
}
