/*
 * Draws a brief highlight over one area of a canvas. While a value is present, it is mapped to a
 * rect that gets a horizontal gradient, clear at both sides and strongest in the middle. After the
 * given duration the caller is told the effect has finished.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Highlights the rect derived from [value] with a fading horizontal gradient
 * and calls [onEffectFinished] once [duration] has elapsed after a non-null value.
 */
@Composable
fun <T : Any> ValueTriggeredRectEffect(
    modifier: Modifier,
    value: T?,
    valueAsRect: (T) -> Rect,
    onEffectFinished: () -> Unit,
    color: Color = MaterialTheme.colorScheme.primary,
    duration: Duration = 2.seconds,
) {
    // Keyed on value, so a new value cancels the pending delay and restarts the timer; a null
    // value starts no timer.
    LaunchedEffect(value) {
        if (value == null) return@LaunchedEffect
        delay(duration)
        onEffectFinished()
    }
    // Target alpha is 0.3 while a value is present and 0 otherwise.
    val animatedValue by animateFloatAsState(if (value != null) 0.3f else 0f)
    Canvas(
        modifier = modifier,
    ) {
        if (value != null) {
            // Stops the rect from painting outside the canvas bounds.
            clipRect(
                left = 0f,
                top = 0f,
                right = size.width,
                bottom = size.height
            ) {
                val rect = valueAsRect(value)
                val currentColor = color.copy(alpha = animatedValue)
                val colors = listOf(
                    currentColor.copy(alpha = 0f),
                    currentColor,
                    currentColor.copy(alpha = 0f)
                )
                // The gradient runs from the rect's left edge to its right edge, so the colour
                // changes only horizontally; a rect from x=10 to x=110 is strongest at x=60.
                val brush = Brush.linearGradient(
                    colors = colors,
                    start = Offset(rect.left, rect.top),
                    end = Offset(rect.right, rect.top),
                )
                drawRect(
                    brush = brush,
                    topLeft = Offset(rect.left, rect.top),
                    size = Size(rect.width, rect.height),
                )
            }
        }
    }
}
