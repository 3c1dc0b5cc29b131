/*
 * Produces a colour that swings without end between two colours. rememberAnimatedAlertColor
 * remembers an infinite transition and passes it to createAnimatedColor, which tweens from the
 * initial to the final colour and then, with reverse repeat, back again. A full cycle therefore
 * lasts twice the tween duration; with the 777 ms default that is 1554 ms.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun InfiniteTransition.createAnimatedColor(
    initialColor: Color,
    finalColor: Color,
    tweenDuration: Duration = 1.toDuration(DurationUnit.SECONDS),
): State<Color> {
    return animateColor(
        initialValue = initialColor,
        targetValue = finalColor,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = tweenDuration.inWholeMilliseconds.toInt()
            ),
            repeatMode = RepeatMode.Reverse
        )
    )
}

@Composable
fun rememberAnimatedAlertColor(
    initialColor: Color = Color.Transparent,
    finalColor: Color = MaterialTheme.colorScheme.errorContainer,
    tweenDuration: Duration = 777.toDuration(DurationUnit.MILLISECONDS),
): Color {
    // Remembered so that recompositions reuse the running transition rather than restarting it.
    val infiniteTransition = rememberInfiniteTransition()
    val alertColor by infiniteTransition.createAnimatedColor(
        initialColor = initialColor,
        finalColor = finalColor,
        tweenDuration = tweenDuration
    )
    return alertColor
}
