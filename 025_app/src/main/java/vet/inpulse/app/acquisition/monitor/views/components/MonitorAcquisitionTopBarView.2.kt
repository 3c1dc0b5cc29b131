package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.core.client.acquisition.persistence.RecordingState

@Composable
internal fun RecordStateIconView(
    iconSize: Dp,
    buttonsColor: Color,
    recordingState: RecordingState,
    canRecord: Boolean,
    onRecordRequest: () -> Unit,
) {
    // Parsed from the bundled JSON string and remembered, so recomposition does not parse it
    // again; the composition may be null until loading completes.
    val recordingLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(RecordingLottieData.json)
    }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(
        recordingLottieData,
        iterations = Int.MAX_VALUE,
    )

    // When canRecord is false the button ignores taps whatever the recording state.
    IconButton(
        enabled = canRecord,
        onClick = onRecordRequest
    ) {
        ProgressiveIconWrapper(MonitorAcquisitionResources.recordingStateBouncingdot) {
            when (recordingState) {
                RecordingState.NONE -> Icon(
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
                // Paused shows the looping lottie; recording shows the pause icon, so the icon
                // gives the action a tap performs rather than the current state.
                RecordingState.PAUSED -> Box(
                    Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                ) {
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
        // While the top bar is hidden, the record button and time stay shown in onSurface colour
        // so recording can still be controlled; the extra icons appear only with the top bar.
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
        // Fades the buttonsColor variant in and out. Because the branch above hides its copy as
        // soon as isTopBarVisible is true, the fading copy is the only one on screen in either
        // direction.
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

                // Extra icons are drawn only when showExtraIcons is true and the top bar is
                // visible.
                if (showExtraIcons) {
                    extraIcons()
                }
            }
        }
        // Fixed 16.dp gap after the buttons; the Row's 4.dp spacing is added on top of it.
        Spacer(Modifier.width(16.dp))
    }
}
