/*
 * Lays out the top-left strip of the ECG acquisition screen as one row. The row holds a tappable
 * recording indicator, shown only while recording forward; a set of record controls that fade in
 * and out with isIconsVisible; and a timer icon with the total acquisition time. Everything comes
 * from the caller. The same record callback and animation data go to both the indicator and the
 * controls. The time colour is read from a State, so the icon and the text change colour together.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import vet.inpulse.core.client.acquisition.persistence.RecordingState

@Composable
private fun BoxWithConstraintsScope.EcgTopLeftButtonsContent(
    recordingState: RecordingState,
    onRecordRequest: () -> Unit,
    isIconsVisible: Boolean,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    canRecord: Boolean,
    onSaveBackRequest: () -> Unit,
    elapsed: Long,
    acquisitionTotalTime: String,
    timeColorState: State<Color>,
) {
    // Reading the State through delegation makes this content recompose whenever the colour
    // changes.
    val timeColor by timeColorState

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Recording indicator, only while recording forward
        if (recordingState == RecordingState.RECORDING_FORWARD) {
            // enabled is fixed to true, so canRecord does not gate this tap, which calls the same
            // onRecordRequest the controls receive.
            IconButton(
                onClick = { onRecordRequest() },
                enabled = true,
            ) {
                RecordingIndicator(
                    iconSize = iconSize,
                    recordingLottieData = recordingLottieData,
                    recordingLottieProgress = recordingLottieProgress,
                )
            }
        }

        // When isIconsVisible turns false, the controls fade out and then leave the row, so the
        // time shifts left next to any indicator.
        AnimatedVisibility(
            visible = isIconsVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            RecordControls(
                recordingState = recordingState,
                onRecordRequest = onRecordRequest,
                canRecord = canRecord,
                onSaveBackRequest = onSaveBackRequest,
                iconSize = iconSize,
                elapsed = elapsed,
                recordingLottieData = recordingLottieData,
                recordingLottieProgress = recordingLottieProgress,
            )
        }

        // Total acquisition time
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null contentDescription makes accessibility services skip the icon, leaving the
            // time text to carry the value.
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = timeColor,
            )
            Text(
                text = acquisitionTotalTime,
                color = timeColor,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
