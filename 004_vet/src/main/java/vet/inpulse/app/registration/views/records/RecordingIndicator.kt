/*
 * Renders a Lottie composition as a round icon over a translucent scrim. The animation's frame
 * comes from the caller's LottieAnimationState, so playback is controlled outside this function.
 * Because it extends AnimatedVisibilityScope, it can only be called inside an animated-visibility
 * content block.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import io.github.alexzhirkevich.compottie.rememberLottiePainter

/**
 * Recording indicator: a circular Lottie animation drawn over a translucent scrim background.
 */
@Composable
internal fun AnimatedVisibilityScope.RecordingIndicator(
    iconSize: Dp,
    recordingLottieProgress: LottieAnimationState,
    recordingLottieData: LottieCompositionResult,
) {
    // The progress lambda is remembered per state object, so the painter reads the current
    // progress when it draws. Clip comes before background, which keeps the 30%-alpha scrim
    // circular, not square.
    Image(
        painter = rememberLottiePainter(
            composition = recordingLottieData.value,
            progress = remember(recordingLottieProgress) { { recordingLottieProgress.value } },
        ),
        contentDescription = null,
        modifier = Modifier
            .size(iconSize)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)),
    )
}
