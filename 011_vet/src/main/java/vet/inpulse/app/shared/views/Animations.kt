/*
 * Provides a blink effect: animateBlink keeps one remembered float and, while blinking, drives it
 * from a coroutine with an endlessly repeating animation; DefaultBlinkAnimation is its default
 * one-second timing.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember

val DefaultBlinkAnimation: DurationBasedAnimationSpec<Float> = tween<Float>(
    durationMillis = 1000,
    delayMillis = 0,
    easing = FastOutLinearInEasing
)

@Composable
fun animateBlink(
    isBlinking: Boolean,
    initialValue: Float = 1F,
    targetValue: Float = 0F,
    animation: DurationBasedAnimationSpec<Float> = DefaultBlinkAnimation,
    repeatMode: RepeatMode = RepeatMode.Reverse
): FloatState {
    // Created once, so callers keep reading the same FloatState across recompositions.
    val alpha = remember { mutableFloatStateOf(initialValue) }

    // Keyed only on isBlinking: toggling it cancels the running animation and relaunches, while
    // changing the other arguments alone does not restart it.
    LaunchedEffect(isBlinking) {
        if (isBlinking) {
            animate(
                initialValue = initialValue,
                targetValue = targetValue,
                initialVelocity = 0f,
                animationSpec = infiniteRepeatable(
                    animation,
                    repeatMode
                )
            ) { value, _ ->
                alpha.floatValue = value
            }
        } else {
            // When blinking stops, the value snaps back to initialValue, 1F by default, rather
            // than staying where the cancelled animation left it.
            alpha.floatValue = initialValue
        }
    }

    return alpha
}
