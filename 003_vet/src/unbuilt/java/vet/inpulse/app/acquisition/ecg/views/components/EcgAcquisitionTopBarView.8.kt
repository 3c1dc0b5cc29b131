/*
 * Draws the left-hand controls of the ECG acquisition top bar: a record button and a save-back
 * button whose icons change with the current RecordingState. The caller supplies the Lottie
 * composition and its animation state, and both Lottie images read progress through a lambda. Both
 * buttons are enabled by the same canRecord flag.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.record
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.core.client.acquisition.persistence.RecordingState

// Private composables that draw the recording controls of the top-left button group.

@Composable
private fun ecgRecordingLottieImage(
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState
) {
    // Progress is passed as a lambda, so the painter reads recordingLottieProgress.value each time
    // it asks, not a value fixed when this was composed; contentDescription is null, so screen
    // readers get no label.
    Image(
        rememberLottiePainter(
            recordingLottieData,
            { recordingLottieProgress.value }
        ),
        null,
        Modifier.size(iconSize)
    )
}

/**
 * As an extension on AnimatedVisibilityScope, this can only be called from inside an
 * AnimatedVisibility content block.
 */
@Composable
private fun AnimatedVisibilityScope.ecgTopLeftButtonsContent(
    recordingState: RecordingState,
    onRecordRequest: () -> Unit,
    canRecord: Boolean,
    onSaveBackRequest: () -> Unit,
    iconSize: Dp,
    tint: Color,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The record button is hidden only in RECORDING_FORWARD; every other state,
        // RECORDING_BACKWARD included, shows it, gated by canRecord.
        if (recordingState != RecordingState.RECORDING_FORWARD) {
            IconButton(
                onClick = { onRecordRequest() },
                enabled = canRecord,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.record),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = tint
                )
            }
        }

        // The save-back button is shown in every state and uses the same canRecord flag, so both
        // buttons are enabled or disabled together.
        IconButton(
            onClick = { onSaveBackRequest() },
            enabled = canRecord
        ) {
            // In RECORDING_BACKWARD the animated Lottie image replaces the replay icon at the same
            // size; unlike the Icon branch, it gets no tint.
            if (recordingState == RecordingState.RECORDING_BACKWARD) {
                Image(
                    rememberLottiePainter(
                        recordingLottieData,
                        { recordingLottieProgress.value }
                    ),
                    null,
                    Modifier.size(iconSize)
                )
            } else {
                Icon(
                    Icons.Default.Replay10,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = tint
                )
            }
        }
    }
}
