/*
 * Provides a composable alert color that animates between two colors through an infinite
 * transition with a 777 ms tween, starting from transparent by default.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.time.Duration.Companion.milliseconds
import vet.inpulse.app.acquisition.monitor.views.boxes.createAnimatedColor

/**
 * Reading value returns the current frame, so the caller recomposes as the color changes.
 */
@Composable
fun rememberAnimatedAlertColor(
    initialColor: Color = Color.Transparent,
    finalColor: Color = MaterialTheme.colorScheme.errorContainer
): Color = rememberInfiniteTransition().createAnimatedColor(
    initialColor = initialColor,
    finalColor = finalColor,
    tweenDuration = 777.milliseconds
).value
