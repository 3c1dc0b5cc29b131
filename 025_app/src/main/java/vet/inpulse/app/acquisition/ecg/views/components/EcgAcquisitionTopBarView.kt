package vet.inpulse.app.acquisition.ecg.views.components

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

    // Shared by every button group so icons in all three sections line up at the same size.
    val iconSize = 32.dp
    val buttonsColor = acquisitionButtonsColor
    // The composition is parsed once from the bundled JSON string and remembered across
    // recompositions; it is null until loading finishes, so the animation below starts only once
    // it is available.
    val recordingLottieData by rememberLottieComposition { LottieCompositionSpec.JsonString(RecordingLottieData.json) }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // The left buttons get the shared animation state so the recording indicator plays in step
        // with the recording state passed in; canRecord decides whether recording can be started
        // from here.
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

        // The heart rate readout has no visibility flag, so it stays on screen even when the icons
        // are hidden.
        EcgTopCenterHeartRate(
            iconSize = iconSize,
            heartRate = heartRate,
            isBeeping = isBeeping,
        )

        // Width threshold handed to the right buttons, which use it to choose a compact icon
        // layout; changing it shifts where that layout switches.
        val compactIconLayoutWidth = 450.dp

        EcgTopRightButtons(
            isIconsVisible = isIconsVisible,
            connectionStateIcon = connectionState.icon,
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            compactIconLayoutWidth = compactIconLayoutWidth,
            connectionStateTitle = connectionState.title,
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

        // The exit button sits outside the right button group so it can be hidden with the other
        // icons while staying the last item in the row.
        AnimatedVisibility(isIconsVisible) {

            Column(
                modifier = Modifier.fillMaxHeight().padding(end = 2.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // The single lambda means this dropdown button acts as a plain button that calls
                // onFinishRequest when chosen.
                DropdownIconButton(
                    iconPainter = Res.assets.arrow_back.asPainterResource(),
                    tooltip = "Exit",
                    color = buttonsColor,
                    lambdas = listOf(onFinishRequest),
                    iconSize = iconSize,
                )
            }
        }
    }
}
