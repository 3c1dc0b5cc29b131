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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import vet.inpulse.core.client.acquisition.persistence.RecordingState

// Lays out the record button, the save/back buttons and the elapsed acquisition time.
@Composable
private fun BoxWithConstraintsScope.EcgTopLeftButtonsContent(
    onRecordRequest: () -> Unit,
    recordingState: RecordingState,
    canRecord: Boolean,
    isIconsVisible: Boolean,
    iconSize: Float,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    recordIconColor: State<Color>,
    onSaveBackRequest: () -> Unit,
    buttonsColor: Color,
    acquisitionTotalTime: String,
    timeColor: State<Color>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){

        IconButton(
            onClick = { onRecordRequest() },
            enabled = recordingState == RecordingState.RECORDING_FORWARD || canRecord,
        ){
            // The record icon takes the same Lottie composition and progress as the save/back
            // buttons.
            EcgTopLeftButtonsRecordIcon(recordingState, iconSize, recordingLottieData, recordingLottieProgress, recordIconColor)
        }
        // Save/back buttons fade in and out with isIconsVisible instead of being removed abruptly;
        // the timer after them shifts position as they appear or disappear.
        AnimatedVisibility(
            visible = isIconsVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ){
            EcgTopLeftButtonsSaveBack(onSaveBackRequest, canRecord, recordingState, iconSize, recordingLottieData, recordingLottieProgress, buttonsColor)
        }

        // Icon and time share timeColor so they always change color together; reading .value here
        // recomposes this row when the color state changes.
        Row (
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The timer icon is decorative, so it has no content description and screen readers
            // announce only the time text beside it.
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = timeColor.value
            )
            Text(
                text = acquisitionTotalTime,
                color = timeColor.value,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
