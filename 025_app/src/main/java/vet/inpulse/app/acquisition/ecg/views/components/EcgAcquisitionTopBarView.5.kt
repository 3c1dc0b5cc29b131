package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.record
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * This composable also writes the box's maxWidth into rightSideTopBarComponentWidth on every
 * composition, so holders of that state see the latest available width.
 */
@Composable
private fun EcgTopRightButtonsBoxContent(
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
    boxWithConstraintsScope: BoxWithConstraintsScope
) {
    // Remember the width available to the right-side buttons
    rightSideTopBarComponentWidth.value = boxWithConstraintsScope.maxWidth
    // AnimatedVisibility is called on the RowScope so the fade happens in the row's scope; when
    // isIconsVisible is false the content is removed after fading out rather than just hidden.
    rowScope.AnimatedVisibility(
        visible = isIconsVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The arguments are positional, so their order has to match
        // EcgTopRightButtonsAnimatedContent's parameter list; the last one passes the
        // AnimatedVisibilityScope.
        EcgTopRightButtonsAnimatedContent(
            onChangeFilter,
            patientName,
            onOpenPatientInfoRequest,
            breed,
            customSpeciesName,
            species,
            buttonsColor,
            connectionStateIcon,
            onShowDebugValuesLongClick,
            iconSize,
            batteryInfo,
            isCompactLayout,
            connectionStateMessage,
            onPlayPauseRequest,
            isMoreOptionsVisible,
            isPlaying,
            onToggleDarkMode,
            onToggleSound,
            enterPipModeRequest,
            isDarkMode,
            isSoundOn,
            this
        )
    }
}

@Composable
private fun SaveBackButton(
    onSaveBackRequest: () -> Unit,
    canRecord: Boolean,
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // The click lambda is remembered per onSaveBackRequest so IconButton gets the same instance
    // across recompositions and is only rebuilt when the callback changes.
    IconButton(
        onClick = remember(onSaveBackRequest) { { onSaveBackRequest() } },
        enabled = canRecord
    ) {
        RecordBackwardIcon(
            recordingState,
            iconSize,
            recordingLottieData,
            recordingLottieProgress,
            buttonsColor
        )
    }
}

@Composable
private fun RecordBackwardIcon(
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color
) {
    // The Lottie animation shows only while recording backward; every other state, including
    // forward recording, shows the static Replay10 icon tinted with buttonsColor.
    if (recordingState == RecordingState.RECORDING_BACKWARD) {
        // The Lottie image gets no tint, so it keeps the composition's own colours instead of
        // buttonsColor.
        Image(
            painter = rememberLottiePainter(
                composition = recordingLottieData,
                progress = remember(recordingLottieProgress) { { recordingLottieProgress.value } }
            ),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    } else {
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = buttonsColor
        )
    }
}

@Composable
private fun RecordForwardIcon(
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    recordIconColor: State<Color>
) {
    // This mirrors the backward icon: the animation shows only in RECORDING_FORWARD, and every
    // other state shows the record drawable.
    if (recordingState == RecordingState.RECORDING_FORWARD) {
        Image(
            painter = rememberLottiePainter(
                composition = recordingLottieData,
                progress = remember(recordingLottieProgress) { { recordingLottieProgress.value } }
            ),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    } else {
        Icon(
            painter = painterResource(Res.drawable.record),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = currentRecordIconColor(recordIconColor)
        )
    }
}

private fun currentTimeColor(timeColor: State<Color>): Color = timeColor.value

/**
 * Reading State.value here, inside composition, makes the caller recompose whenever the record
 * icon colour changes.
 */
private fun currentRecordIconColor(recordIconColor: State<Color>): Color = recordIconColor.value
